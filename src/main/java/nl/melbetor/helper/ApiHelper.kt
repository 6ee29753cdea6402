/*
 * Sends the push-profile calls and a generic API call through one shared Volley queue, with Gson
 * turning each response into the requested type and the result reaching the caller only through a
 * completion callback. registerDeviceProfile saves the profile id the server returns in shared
 * preferences. appendPushToken and updateDeviceProfile read that id back, so registration has to
 * finish first; until it does, they send an empty id.
 */
package nl.melbetor.helper

import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import java.lang.reflect.Type
import nl.melbetor.R
import nl.melbetor.api.Router
import nl.melbetor.model.PushResponse
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.GsonRequest
import nl.alverex.wemalibrary.VolleyHelper
import nl.alverex.wemalibrary.globalContext

/**
 * Every request here is a POST carrying the same app token and session headers (the push calls the
 * default session, doCustomCall the saved one); only the action and its parameters differ.
 */
object ApiHelper {
    /**
     * Public and mutable, so every request below goes through whichever VolleyHelper instance this
     * holds when the call is made.
     */
    var volleyHelper = VolleyHelper()

    fun registerDeviceProfile(completionHandler: () -> Unit) {

        val params = HashMap<String, String>()
        // The action value picks the server operation; all three push calls post to the same
        // Router.pushUrl and differ only in their parameters.
        params["action"] = "registerPushProfile"

        volleyHelper.addToRequestQueue(GsonRequest(
            Request.Method.POST,
            Router.pushUrl,
            PushResponse::class.java,
            params,
            hashMapOf(
                "X-App-Token" to globalContext.getString(R.string.app_token),
                "X-App-Session-Token" to globalContext.getString(R.string.default_session)
            ),
            Response.Listener<PushResponse> {

                response ->

                if (response != null) {

                    // This saved id is what appendPushToken and updateDeviceProfile later send as
                    // push_profile_id.
                    SharedPreferenceHelper.savePreferenceString(
                        SharedPreferenceHelper.PUSH_PROFILE_ID,
                        response.data.insertID
                    )

                    // Called only for a non-null response, so the caller's next step can rely on
                    // the id already being saved.
                    completionHandler()
                }

            }
        ))
    }

    fun appendPushToken(pushwooshId: String, completionHandler: () -> Unit) {
        val params = HashMap<String, String>()

        params["action"] = "appendPushToken"
        // Falls back to an empty string when no profile id has been saved yet, and the request is
        // still sent with it.
        params["push_profile_id"] = SharedPreferenceHelper.getPreferenceString(
            SharedPreferenceHelper.PUSH_PROFILE_ID,
            ""
        )
        params["push_token"] = pushwooshId

        volleyHelper.addToRequestQueue(GsonRequest(
            Request.Method.POST,
            Router.pushUrl,
            PushResponse::class.java,
            params,
            hashMapOf(
                "X-App-Token" to globalContext.getString(R.string.app_token),
                "X-App-Session-Token" to globalContext.getString(R.string.default_session)
            ),
            Response.Listener<PushResponse> { response ->
                Log.e("DEVICE_TOKEN", "PUSH TOKEN APPENDED")
                // Unlike the other two push calls, the handler runs without checking the response
                // for null.
                completionHandler()
            }
        ))
    }

    fun updateDeviceProfile(pushProfile: Any, completionHandler: () -> Unit) {
        val params = HashMap<String, String>()

        params["action"] = "updatePushProfile"
        params["push_profile_id"] = SharedPreferenceHelper.getPreferenceString(
            SharedPreferenceHelper.PUSH_PROFILE_ID,
            ""
        )

        // The profile object is sent as a JSON string because the params map only holds strings.
        params["push_profile"] = Gson().toJson(pushProfile)

        volleyHelper.addToRequestQueue(GsonRequest(
            Request.Method.POST,
            Router.pushUrl,
            PushResponse::class.java,
            params,
            hashMapOf(
                "X-App-Token" to globalContext.getString(R.string.app_token),
                "X-App-Session-Token" to globalContext.getString(R.string.default_session)
            ),
            Response.Listener<PushResponse> { response ->

                if (response != null) {
                    // Skipped when the response is null, so the caller is not notified in that
                    // case.
                    completionHandler()
                }

            }
        ))
    }

    /**
     * Taking a reflect Type rather than a Class lets callers pass a parameterized type, and the
     * parsed object reaches them as Any, which they must cast.
     */
    fun doCustomCall(params: HashMap<String, String>, clazz: Type, completionHandler: (response: Any) -> Unit) {

        // The session header uses the saved SESSION preference and falls back to default_session
        // when none has been stored.
        volleyHelper.addToRequestQueue(GsonRequest<Any>(
            Request.Method.POST,
            Router.url,
            clazz,
            params,
            hashMapOf(
                "X-App-Token" to globalContext.getString(R.string.app_token),
                "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))

            ),
            Response.Listener { response ->
                completionHandler(response)
                // The progress dialog is hidden only after the handler returns, whether or not
                // this call opened it.
                DialogHelper.hideProgressDialog()
            }
        ))
    }
}
