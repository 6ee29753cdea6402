/*
 * Ends the add-with-closing flow once the work-order request returns. It does not read the
 * response; it hides the progress dialog, queues a delayed success snackbar, and finishes the
 * screen with RESULT_OK and an empty Intent.
 */
package nl.melbetor.controller.planning

import android.app.Activity
import android.content.Intent

import nl.melbetor.model.WorkOrderResponse
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.SUCCESS
import nl.alverex.wemalibrary.showDelayedSnackbar

class AddWithClosingResultHandler(private val screen: HourRegistrationScreen) : (WorkOrderResponse) -> Unit {
    override fun invoke(workOrderResponse: WorkOrderResponse) {
        DialogHelper.hideProgressDialog()
        showDelayedSnackbar("Urenregistratie ingevoerd", SUCCESS)
        screen.setResult(Activity.RESULT_OK, Intent())
        screen.finish()
    }

}
