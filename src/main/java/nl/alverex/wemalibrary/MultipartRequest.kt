package nl.alverex.wemalibrary

import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream

/**
 * Sends getParams as text fields and getByteData as files in one multipart/form-data body, and
 * hands the raw reply to the listener.
 */
open class MultipartRequest(
        method: Int,
        url: String,
        private val listener: Response.Listener<NetworkResponse>,
        errorListener: Response.ErrorListener = Response.ErrorListener { e ->
            if (e != null) {
                // Closes the progress dialog that the caller opened for the upload, as GsonRequest does.
                DialogHelper.hideProgressDialog()

                // Timeouts and lost connections carry no networkResponse, so only a reply with a
                // status code shows a snackbar.
                if (e.networkResponse != null)
                    showSnackbar("Dev bericht: Er is iets fout gegaan, code: " + e.networkResponse.statusCode, INFO)

                if (e.message != null) {
                    Log.e("MultipartRequest", "" + e.message)
                }
            }
        }
) : Request<NetworkResponse>(method, url, errorListener) {

    // Marks where each part ends, so no field value or file content may contain this text.
    private val boundary = "multipart-" + System.currentTimeMillis()

    /**
     * The files to send, by field name.
     */
    protected open fun getByteData(): MutableMap<String, DataPart>? {
        // Returning null sends a body with text fields only.
        return null
    }

    override fun getBodyContentType(): String {
        return "multipart/form-data; boundary=$boundary"
    }

    override fun getBody(): ByteArray {
        val body = ByteArrayOutputStream()

        // Text fields are written before files; each value goes in as UTF-8 text.
        getParams()?.forEach { (name, value) ->
            body.write(("--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$name\"\r\n\r\n" +
                    value + "\r\n").toByteArray(Charsets.UTF_8))
        }

        getByteData()?.forEach { (name, part) ->
            body.write(("--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$name\"; filename=\"${part.fileName}\"\r\n" +
                    "Content-Type: ${part.type}\r\n\r\n").toByteArray(Charsets.UTF_8))
            // File bytes go in as they are; the CRLF after them belongs to the next delimiter.
            body.write(part.content)
            body.write("\r\n".toByteArray(Charsets.UTF_8))
        }

        // The closing delimiter ends with --; a body without it reads as cut off.
        body.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        return body.toByteArray()
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        // The reply goes on unparsed, so the listener reads the status and data itself.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: NetworkResponse) = listener.onResponse(response)

    /**
     * One file of the body: its name, its bytes and its mime type.
     */
    class DataPart(val fileName: String, val content: ByteArray, val type: String)
}
