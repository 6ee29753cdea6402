/*
 * Runs when the work-order request returns. It leaves the response unused, hides the progress
 * dialog, queues a delayed snackbar saying the work order is closed, and finishes the screen with
 * RESULT_OK.
 */
package nl.melbetor.controller.planning

import android.app.Activity
import android.content.Intent

import nl.melbetor.model.WorkOrderResponse
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.SUCCESS
import nl.alverex.wemalibrary.showDelayedSnackbar

class SetupDataResultHandler(private val screen: HourRegistrationScreen) : (WorkOrderResponse) -> Unit {
    override fun invoke(workOrderResponse: WorkOrderResponse) {
        DialogHelper.hideProgressDialog()
        showDelayedSnackbar("Werkorder is afgesloten", SUCCESS)
        screen.setResult(Activity.RESULT_OK, Intent())
        screen.finish()
    }

}
