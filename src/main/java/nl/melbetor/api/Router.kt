/*
 * Derives server endpoints from the iapp_url resource each time one is read, removing "/api" or
 * replacing it with "/push" or "/security"; media paths also add the app_id resource.
 */
package nl.melbetor.api

import nl.melbetor.R
import nl.alverex.wemalibrary.globalContext

object Router {
    private val uploadsUrl = "uploads/"
    private val baseUrl: String get() = globalContext.getString(R.string.iapp_url)

    val url: String get() = baseUrl
    val uploadUrl: String get() = url.replace("/api","") + "/media"
    fun getMediaUrl(image:String) : String{
        return url.replace("/api","") + "/v3/apps/" + globalContext.getString(R.string.app_id) + "/media/"+ image
    }
    val pushUrl: String get() = url.replace("/api","/push")
    fun getThumbImageUrl(image:String) : String{
        return url.replace("/api","") + "/v3/apps/" + globalContext.getString(R.string.app_id) + "/media/preview/"+ image
    }
    val securityUrl: String get() = url.replace("/api","/security")
}
