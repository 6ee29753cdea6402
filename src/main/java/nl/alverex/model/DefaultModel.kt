package nl.alverex.model

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement

/**
 * Envelope of an API reply: an error text, or data with the items of a list call, the
 * file_path of an upload or the _id of an added item.
 */
class DefaultModel {
    val error: String? = null
    /**
     * Starts as an empty Data for a reply without a data key.
     */
    val data: Data = Data()

    /**
     * Nested rather than inner, so Gson can make it with its own defaults.
     */
    class Data {
        private val items: JsonElement? = null
        val file_path: String? = null
        val _id: String? = null

        /**
         * Reads items into clazz, e.g. Array<X>; a reply without items reads as an empty list.
         */
        fun <T> getItems(clazz: Class<T>): T {
            // A missing key and an explicit JSON null both read as [], so clazz must be a type
            // that Gson can read from an array.
            return Gson().fromJson(if (items == null || items.isJsonNull) JsonArray() else items, clazz)
        }
    }
}
