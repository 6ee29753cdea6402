/*
 * Shows a greeting for the time of day, then routes the launch. A push intent of type message
 * opens that inbox item directly. Otherwise a stored employee leads to MainActivity once data has
 * loaded, and no employee leads to LoginActivity. A device profile is registered first when the
 * stored push profile id equals the empty default.
 */
package nl.melbetor.controller

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.google.gson.Gson
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_splash.*
import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.controller.inbox.InboxDetailScreen
import nl.melbetor.helper.ApiHelper
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.SharedPreferenceHelper

class SplashScreenActivity : OCBActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)

        // Hours 0–11 take the first branch, 12–17 the second and 18–23 the last. For example, hour
        // 17 gives the afternoon greeting and 18 the evening one.
        if (hour < 12) {
            textView4.text = "Goedemorgen,"
            /// change to morning
        } else if (hour in 12..17) {
            textView4.text = "Goedemiddag,"
            /// change to afternoon
        } else {
            textView4.text = "Goedenavond,"
        }

        if (this.intent.getStringExtra("type") == "message") {

            val id = this.intent.getStringExtra("id")!!
            // The fetched item is passed to InboxDetailScreen as JSON along with a deeplink extra.
            // Calling finish keeps the splash screen off the back stack.
            Api.getInboxItem(id) {
                val intent = Intent(this, InboxDetailScreen::class.java)
                intent.putExtra("message", Gson().toJson(it))
                intent.putExtra("deeplink", "deeplink")
                startActivity(intent)
                finish()
            }
        } else {

            if (SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.PUSH_PROFILE_ID, "") == "") {
                ApiHelper.registerDeviceProfile {}
            }

            if (SharedPreferenceHelper.getEmployee() != null) {
                this.employee_name.text =
                    SharedPreferenceHelper.getEmployee()!!.first_name.string + " " + String(Character.toChars(0x1F477))

                // Touches are blocked while DataStorage loads. They are re-enabled in its callback
                // just before MainActivity starts.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )

                DataStorage.requestData {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            } else {
                startActivity(Intent(this, LoginActivity::class.java))

                finish()
            }
        }
    }
}
