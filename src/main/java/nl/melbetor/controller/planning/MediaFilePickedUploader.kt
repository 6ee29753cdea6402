/*
 * Shows a progress dialog and uploads only the first picked media file, read as bytes, tagged
 * "HourRegistration"; MediaUploadedHandler later hides the dialog. The array must hold at least
 * one file.
 */
package nl.melbetor.controller.planning

import nl.melbetor.api.Api
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.FileHelper

import pl.aprilapps.easyphotopicker.MediaFile

class MediaFilePickedUploader(private val imageFiles : Array<out MediaFile>, private val screen: HourRegistrationScreen) : (String) -> Unit {
    override fun invoke(fileName: String) {
        DialogHelper.showProgressDialog()
        Api.uploadFile(FileHelper.getByteArrayFromBitmap(imageFiles[0].file.path), "HourRegistration", MediaUploadedHandler(screen, fileName))
    }

}
