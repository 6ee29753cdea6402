/*
 * Screen that collects a signature for an hour registration passed in through DataStorage, uploads
 * it as a PNG, then saves the registration and marks its work order completed. onCreate loads the
 * registration and its matching work order, and a pad listener keeps a flag of whether a signature
 * is present. The button handler chains upload, then add or update, then markAsCompleted,
 * finishing with RESULT_OK.
 */
package nl.melbetor.controller.planning

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Button
import com.github.gcacace.signaturepad.views.SignaturePad
import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.helper.DataStorage
import nl.melbetor.model.HourRegistration
import nl.melbetor.model.Planning
import nl.alverex.wemalibrary.ApplicationActivity
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.FileHelper
import nl.alverex.wemalibrary.INFO
import nl.alverex.wemalibrary.SUCCESS
import nl.alverex.wemalibrary.showDelayedSnackbar
import nl.alverex.wemalibrary.showSnackbar

class WorkOrderSignatureScreen : ApplicationActivity()
{
    /**
     * Later code dereferences this with !!, so a registration must be passed before the screen
     * starts.
     */
    var currentHourRegistration: HourRegistration? = null
    var signedAutograph: Boolean = false
    /**
     * Stays a fresh Planning if no work order entry matches the registration.
     */
    var workorder = Planning()

    override fun onCreate(savedInstanceState: Bundle?): Unit
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_screen);

        currentHourRegistration = DataStorage.passedIntentData as HourRegistration?
        DataStorage.work_order_data.data.normal.forEach {
            if (it.work_order_data._id == currentHourRegistration!!.workorder)
            {
                workorder = it
            }
        }

        findViewById<SignaturePad>(R.id.signature_pad).setOnSignedListener(object: SignaturePad.OnSignedListener {
            override fun onStartSigning()
            {
                // Counts as signed as soon as a stroke begins.
                signedAutograph = true
            }

            override fun onSigned()
            {
                signedAutograph = true
            }

            override fun onClear()
            {
                signedAutograph = false
            }
        })

        findViewById<Button>(R.id.note_hours_btn).setOnClickListener {

            if(signedAutograph)
            {
                val signatureBitmap: Bitmap = findViewById<SignaturePad>(R.id.signature_pad).getTransparentSignatureBitmap()

                // Uploading first lets the returned file path be stored in autograph before the
                // registration is saved.
                Api.uploadFile(FileHelper.getByteArrayFromBitmap(signatureBitmap, Bitmap.CompressFormat.PNG), "HourRegistration") { response ->
                    if (response.data.file_path != null) {
                        currentHourRegistration!!.autograph = response.data.file_path!!
                    }

                    // A null _id means a new registration to add; otherwise the existing record is
                    // updated by id.
                    if (currentHourRegistration!!._id == null) {
                        Api.addHourRegistration(currentHourRegistration!!) {
                            // Completion is requested only from the save callback, so it runs
                            // after the save.
                            Api.markAsCompleted(currentHourRegistration!!.workorder){
                                DialogHelper.hideProgressDialog()
                                showDelayedSnackbar("Urenregistratie afgerond", SUCCESS)
                                setResult(Activity.RESULT_OK, Intent())
                                finish()
                            }
                        }
                    }else{
                        Api.updateHourRegistration(currentHourRegistration!!._id!!, currentHourRegistration!!){
                            Api.markAsCompleted(currentHourRegistration!!.workorder){
                                DialogHelper.hideProgressDialog()
                                showDelayedSnackbar("Urenregistratie afgerond", SUCCESS)
                                setResult(Activity.RESULT_OK, Intent())
                                finish()
                            }
                        };
                    }
                }
            }else{
                showSnackbar("U moet eerst uw handtekening invullen voor u kunt afronden", INFO)
            }
        }
    }
}
