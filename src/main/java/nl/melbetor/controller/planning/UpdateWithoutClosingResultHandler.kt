/*
 * Ends the update-without-closing flow on reply. It ignores the response, hides the progress
 * dialog, queues a delayed success snackbar, and closes the screen with RESULT_OK and an empty
 * Intent for the caller.
 */
package nl.melbetor.controller.planning

import android.app.Activity
import android.content.Intent

import nl.melbetor.model.WorkOrderResponse
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.SUCCESS
import nl.alverex.wemalibrary.showDelayedSnackbar

class UpdateWithoutClosingResultHandler(private val screen: HourRegistrationScreen) : (WorkOrderResponse) -> Unit {
    override fun invoke(workOrderResponse: WorkOrderResponse) {
        DialogHelper.hideProgressDialog()
        showDelayedSnackbar("Urenregistratie ingevoerd", SUCCESS)
        screen.setResult(Activity.RESULT_OK, Intent())
        screen.finish()
    }

}
