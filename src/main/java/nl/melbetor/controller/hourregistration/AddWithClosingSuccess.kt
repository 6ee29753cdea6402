/*
 * Finishes the flow once the work orders arrive. It hides the progress dialog, shows a delayed
 * success snackbar and then navigates to the hour registration screen. The response itself is
 * never read.
 */
package nl.melbetor.controller.hourregistration

import nl.melbetor.R
import nl.melbetor.model.WorkOrderResponse
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.SUCCESS
import nl.alverex.wemalibrary.showDelayedSnackbar
import nl.melbetor.helper.navController

class AddWithClosingSuccess : (WorkOrderResponse) -> Unit {
    override fun invoke(workOrderResponse: WorkOrderResponse) {
        DialogHelper.hideProgressDialog()
        showDelayedSnackbar("Urenregistratie ingevoerd", SUCCESS)
        navController.navigate(R.id.hourRegistrationScreen)
    }
}
