package nl.alverex.wemalibrary

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Holds the request queue. It is made on the first request, since helpers create this object
 * before any activity has set globalContext.
 */
class VolleyHelper {

    /**
     * lazy is synchronized by default, so concurrent first requests still share one queue.
     */
    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(globalContext.applicationContext)
    }

    /**
     * The first call needs globalContext to be set.
     */
    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }
}
