/*
 * Handles the upload reply. If an error is returned, it is shown as a snackbar. If a file path is
 * returned, it is paired with fileName, added to screen.images, and the extra-materials view is
 * refilled with the whole list. Any other reply shows a generic failure snackbar. The progress
 * dialog is hidden in every branch.
 */
package nl.melbetor.controller.planning

import nl.melbetor.R
import nl.melbetor.model.HourRegistration
import nl.melbetor.view.ExtraMaterial
import nl.alverex.model.DefaultModel
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.INFO
import nl.alverex.wemalibrary.showSnackbar

class MediaUploadedHandler (private val screen: HourRegistrationScreen, private val fileName: String) : (DefaultModel) -> Unit {
    override fun invoke(defaultModel: DefaultModel) {
        when {
            defaultModel.error != null -> showSnackbar(defaultModel.error!!, INFO)
            defaultModel.data.file_path != null -> {
                screen.images.add(HourRegistration.NotedMaterialInfo.ExtraNotedMaterial(this.fileName, defaultModel.data.file_path!!))
                screen.findViewById<ExtraMaterial>(R.id.extra_materials).setExtraMaterials(screen.images)
            }
            else -> {
                showSnackbar("Er is iets misgegaan", INFO)
            }
        }
        DialogHelper.hideProgressDialog()
    }

}
