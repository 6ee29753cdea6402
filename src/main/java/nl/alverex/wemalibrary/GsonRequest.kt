/*
 * Sends a Volley request and parses the response body into the given type with Gson, handing the
 * result to a listener. Headers and form parameters are passed in and returned to Volley through
 * getHeaders and getParams, with the body sent as URL-encoded form data. Without a supplied error
 * listener, failures close the progress dialog, show a snackbar when a status code is known and
 * log the message.
 */
package nl.alverex.wemalibrary

import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException
import java.lang.reflect.Type
import java.util.HashMap

class GsonRequest<T>(
        method: Int,
        url: String,
        private val clazz: Type,
        private val params: Map<String, String>?,
        var givenHeaders: MutableMap<String, String>? = null,
        private val listener: Response.Listener<T>,
        errorListener: Response.ErrorListener = Response.ErrorListener { e ->
            if(e != null) {
                DialogHelper.hideProgressDialog()

                // Errors such as timeouts carry no networkResponse, so only the log line runs for
                // them.
                if(e.networkResponse != null)
                    showSnackbar("Dev bericht: Er is iets fout gegaan, code: " + e.networkResponse.statusCode, INFO)

                if(e.message != null){
                    Log.e("GsonRequest", "" + e.message)
                }
            }
        }
) : Request<T>(method, url, errorListener) {

    private val gson = Gson()

    init {
         // The first argument is the timeout in milliseconds; 0 retries means each request is
         // attempted once.
         retryPolicy = DefaultRetryPolicy(30000000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    }

    override fun getHeaders(): Map<String, String> {
        return givenHeaders ?: HashMap()
    }

    override fun getParams(): Map<String, String>? {
        return params
    }

    override fun deliverResponse(response: T) = listener.onResponse(response)

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        try {
            // The body is always read as UTF-8, whatever charset the response headers name.
            val json = String(
                    response.data,
                    Charsets.UTF_8)

            // Logs the status code at error level on every response; the body, which can carry
            // tokens and personal data, stays out of the device log.
            Log.e("parseNetworkResponse", "" + response.statusCode)

            // clazz is a Type, so generic types such as lists can be parsed; the parsed cache
            // headers let Volley cache the response.
            return Response.success(
                    gson.fromJson(json, clazz),
                    HttpHeaderParser.parseCacheHeaders(response))

        } catch (e: UnsupportedEncodingException) {
            return Response.error(ParseError(e))
        } catch (e: JsonSyntaxException) {
            return Response.error(ParseError(e))
        } catch (e: OutOfMemoryError) {
            // A body too large to parse becomes a ParseError for the error listener instead of an
            // uncaught error.
            return Response.error(ParseError(e))
        }
    }

    override fun getBodyContentType(): String {
        return "application/x-www-form-urlencoded; charset=UTF-8"
    }


}
