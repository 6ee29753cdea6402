/*
 * Called with the loaded work orders, which it does not inspect. It closes the progress dialog,
 * shows a delayed success snackbar and then navigates to the hour registration screen.
 */
package nl.melbetor.controller.hourregistration

import nl.melbetor.R
import nl.melbetor.model.WorkOrderResponse
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.SUCCESS
import nl.alverex.wemalibrary.showDelayedSnackbar
import nl.melbetor.helper.navController

class UpdateWithoutClosingSuccess : (WorkOrderResponse) -> Unit {
    override fun invoke(workOrderResponse: WorkOrderResponse) {
        DialogHelper.hideProgressDialog()
        showDelayedSnackbar("Urenregistratie ingevoerd", SUCCESS)
        navController.navigate(R.id.hourRegistrationScreen)
    }
}
