package nl.melbetor.controller.hourregistration

import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.model.HourRegistration
import nl.melbetor.view.ExtraMaterial
import nl.alverex.model.DefaultModel
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.FileHelper
import nl.alverex.wemalibrary.INFO
import nl.alverex.wemalibrary.showSnackbar

import pl.aprilapps.easyphotopicker.MediaFile

/**
 * Uploads only the first picked media file and adds the returned path to the fragment's images
 * under the given file name.
 */
class MediaFilesUploader(
    private val imageFiles: Array<MediaFile>,
    private val fragment: HourRegistrationFragment
) : (String) -> Unit {

    override fun invoke(fileName: String) {
        // Shown here and closed at the end of completionHandler, whichever branch runs.
        DialogHelper.showProgressDialog()
        Api.uploadFile(
            file = FileHelper.getByteArrayFromBitmap(imageFiles[0].file.path),
            module = "HourRegistration",
            completionHandler = { response: DefaultModel ->
                when {
                    // A server error takes precedence over any file_path in the same response.
                    response.error != null -> showSnackbar(response.error!!, INFO)
                    response.data.file_path != null -> {
                        // The list is mutated in place and then passed whole to the view, so the
                        // view shows every image added so far. A view already gone is skipped.
                        fragment.images.add(
                            HourRegistration.NotedMaterialInfo.ExtraNotedMaterial(
                                fileName,
                                response.data.file_path!!
                            )
                        )
                        fragment.view?.findViewById<ExtraMaterial>(R.id.extra_materials)?.setExtraMaterials(
                            materials = fragment.images
                        )
                    }
                    else -> showSnackbar("Er is iets misgegaan", INFO)
                }
                DialogHelper.hideProgressDialog() })
    }
}
