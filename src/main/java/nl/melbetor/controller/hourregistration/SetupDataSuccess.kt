/*
 * Handles the returned work orders without reading them. It hides the progress dialog, shows a
 * delayed success snackbar with its own message and navigates back to the hour registration
 * screen.
 */
package nl.melbetor.controller.hourregistration

import nl.melbetor.R
import nl.melbetor.model.WorkOrderResponse
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.SUCCESS
import nl.alverex.wemalibrary.showDelayedSnackbar
import nl.melbetor.helper.navController

class SetupDataSuccess : (WorkOrderResponse) -> Unit {
    override fun invoke(response: WorkOrderResponse) {
        DialogHelper.hideProgressDialog()
        showDelayedSnackbar("Werkorder is afgesloten", SUCCESS)
        navController.navigate(R.id.hourRegistrationScreen)
    }
}
