package nl.alverex.model

import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * A field as the API sends it: its type, its value as text (string), lists of values and of their
 * display texts, and the raw value (data) that getData reads into a class. The no-argument
 * constructor lets Gson keep these defaults for keys the JSON leaves out.
 */
class DefaultData {
    val type: String = ""
    val string: String = ""
    val stringarray: MutableList<String> = mutableListOf()
    val displayarray: MutableList<String> = mutableListOf()
    private val data: JsonElement? = null

    /**
     * Reads data into clazz. A field without data gives a new empty instance of clazz, so the
     * result is never null.
     */
    fun <T> getData(clazz: Class<T>): T {
        // Gson gives null for absent data, so clazz needs a no-argument constructor; without one,
        // newInstance throws here.
        return Gson().fromJson(data, clazz) ?: clazz.getDeclaredConstructor().newInstance()
    }
}
