package nl.melbetor.controller

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_login.*
import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.ERROR
import nl.alverex.wemalibrary.INFO
import nl.alverex.wemalibrary.isNotEmpty
import nl.alverex.wemalibrary.showSnackbar

/**
 * Entry screen. A successful login loads the app data before MainActivity opens.
 */
class LoginActivity : OCBActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // A launching screen can pass an "error" extra. Its text is shown once as an ERROR
        // snackbar.
        if (intent.getStringExtra("error") != null){
            showSnackbar(intent.getStringExtra("error")!!, ERROR)
        }
        //Set listener for when the user clicks the forgot password textbutton
        findViewById<TextView>(R.id.forgot_password_btn).setOnClickListener {
            //start forgot password activity
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        //Show a done action on the keyboard and watch the input for spaces
        field_actual.imeOptions = EditorInfo.IME_ACTION_DONE
        field_actual.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Treats the text as non-null. When it contains a space, the field gets its text
                // back without spaces, with the cursor at the end.
                if (s!!.contains(" ")) {
                    field_actual.setText(s.toString().replace(" ",""))
                    field_actual.setSelection(field_actual.text.length)
                }
            }

        })
        //Set listener for when the user clicks the login button
        findViewById<Button>(R.id.login_btn).setOnClickListener {
            //clear previous errors on the fields
            email.error = null
            // Both errors are cleared first, so only the fields that are still empty get marked
            // again.
            password.error = null
            //Check if all fields are not empty
            if(email.isNotEmpty() && password.isNotEmpty()) {
                //Show progress dialog for waiting to the api to return
                DialogHelper.showProgressDialog()
                //Request login to the api
                Api.login(email.text.toString().replace(" ",""), password.text.toString()) {
                    //Request data of the iApp to use in the app
                    DataStorage.requestData {
                        //Close all progress views
                        DialogHelper.hideProgressDialog()
                        //Start main activity
                        startActivity(Intent(this, MainActivity::class.java))
                        //Close this activity
                        finish()
                    }
                }
            }else{
                //when some or all fields are not filled in, show error to user
                if (!email.isNotEmpty()) {
                    // Each empty field gets its own error, so both can be marked at once.
                    email.error = ResourceHelper.getString(R.string.validation_error_not_filled_in)
                }
                if (!password.isNotEmpty()) {
                    password.error = ResourceHelper.getString(R.string.validation_error_not_filled_in)
                }
                // The general snackbar is shown whether one field or both are empty.
                showSnackbar(ResourceHelper.getString(R.string.validation_error_all_not_filled_in), INFO)
            }
        }
    }
}
