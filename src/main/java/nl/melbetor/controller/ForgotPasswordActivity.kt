package nl.melbetor.controller

import android.os.Bundle
import android.widget.Button
import kotlinx.android.synthetic.main.activity_forgot_password.*
import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.helper.ResourceHelper
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.INFO
import nl.alverex.wemalibrary.SUCCESS
import nl.alverex.wemalibrary.isNotEmpty
import nl.alverex.wemalibrary.showDelayedSnackbar
import nl.alverex.wemalibrary.showSnackbar

/**
 * Asks the API to send a password reset mail to the entered address, then closes.
 */
class ForgotPasswordActivity : OCBActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The email field used below comes from this layout, so the layout must be set before the
        // listener runs.
        setContentView(R.layout.activity_forgot_password)

        //Set listener for when the user clicks the forgot password button
        findViewById<Button>(R.id.forgot_password_btn).setOnClickListener {
            //make sure there is no error view
            email.error = null
            //check if the email is filled in
            if(email.isNotEmpty()) {
                //show progress dialog for waiting with continuing to the next screen
                DialogHelper.showProgressDialog()
                //request api to send a reset mail to the filled in mailaddress
                Api.forgotPass(email.text.toString()) {
                    //hide progress dialog for continueing on flow
                    DialogHelper.hideProgressDialog()
                    //Show mailed confirmation to the user
                    showDelayedSnackbar("Er is een mail verstuurd om je wachtwoord te herstellen", SUCCESS)
                    //close this activity
                    finish()
                }
            }else{
                //if no mailaddress is filled in, show an error to the user
                if (!email.isNotEmpty()) {
                    // Marks the field itself, in addition to the general snackbar below.
                    email.error = ResourceHelper.getString(R.string.validation_error_not_filled_in)
                }
                // An INFO snackbar with the general message is shown even when only one field is
                // missing.
                showSnackbar(ResourceHelper.getString(R.string.validation_error_all_not_filled_in), INFO)
            }
        }
    }
}
