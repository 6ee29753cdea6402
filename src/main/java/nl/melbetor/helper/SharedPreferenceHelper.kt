/*
 * Wraps one private SharedPreferences file, named by the app_pref_id string resource, for app-wide
 * settings and small records. Most methods open that file through globalContext, while two
 * overloads use a caller's Context instead. Writes go through apply(), which updates the in-memory
 * values at once and saves them to disk in the background. The logged-in employee and the read
 * notification ids are stored as Gson JSON strings, and checked condition ids are appended to a
 * single separated string.
 */
package nl.melbetor.helper

import android.content.Context
import com.google.gson.Gson
import nl.melbetor.R
import nl.melbetor.model.Employee
import nl.alverex.wemalibrary.globalContext

object SharedPreferenceHelper {
    /**
     * The value is read when the object is first accessed, so globalContext must already be set by
     * then.
     */
    val PREF_APP: String = globalContext.getString(R.string.app_pref_id)
    val SESSION = "SESSION"
    val DOMAIN = "DOMAIN"
    val PUSH_PROFILE_ID = "PUSH_PROFILE_ID"
    val DEVICE_ID = "DEVICE_ID"
    private var employee: Employee? = null

    /**
     * Stores true under the file type name itself, so that name shares one key space with every
     * other key in this file.
     */
    fun fileUploaded(fileType: String) {
        globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).edit().putBoolean(fileType, true).apply()
    }

    fun hasUploaded(fileType: String): Boolean {
        return globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).getBoolean(fileType, false);
    }

    val SELECTED_MATERIALS = 0
    val SELECTED_TOOLS = 1
    val SELECTED_SUBCONTRACTOR = 2

    fun setEmployee(_employee: Employee?) {
        employee = _employee
    }

    fun getEmployee(): Employee? {
        // Reads the JSON that saveProfile wrote under "logged_user"; if nothing was saved, the ""
        // default makes Gson return null.
        return Gson().fromJson(getPreferenceString("logged_user", ""), Employee::class.java)
    }

    fun savePreferenceInteger(key: String, value: Int) {
        globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).edit().putInt(key, value).apply()
    }


    fun getPreferenceInteger(key: String, defaultValue: Int): Int {
        return globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).getInt(key, defaultValue)
    }

    fun savePreferenceString(key: String, value: String) {
        globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    fun getSession(): String {
        return getPreferenceString(SESSION, "YOUR_DEFAULT_SESSION_TOKEN");
    }

    fun savePreferenceString(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /**
     * Reads through globalContext; the overload below takes a caller's Context and returns a
     * nullable String.
     */
    fun getPreferenceString(key: String, defaultValue: String): String {
        return globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).getString(key, defaultValue)!!
    }

    fun getPreferenceString(context: Context, key: String, defaultValue: String): String? {
        return context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).getString(key, defaultValue)
    }

    fun savePreferenceBoolean(key: String, value: Boolean) {
        globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }

    fun getPreferenceBoolean(key: String, defaultValue: Boolean): Boolean {
        return globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).getBoolean(key, defaultValue)
    }

    fun saveProfile(employee: Employee?) {
        // Gson writes a null employee as "null", which getEmployee reads back as null.
        globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).edit().putString("logged_user", Gson().toJson(employee)).apply()
    }

    fun checkConditions(id: String) {
        // Reads "AVG" and appends the id plus " , ", for example "a" then "b" gives "a , b , ".
        globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).edit().putString("AVG", globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).getString("AVG", "") + id + " , ").apply()
    }

    fun hasChecked(id: String): Boolean {
        // True when the id occurs anywhere in the "AVG" text, found by a plain substring check.
        return globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).getString("AVG", "")!!.contains(id)
    }

    fun saveReadedNotification(notificationId: String) {
        // Rewrites the whole JSON list each time, and an id that is already present is added
        // again.
        var readNotifications = getReadedNotification()
        readNotifications.add(notificationId)
        globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).edit().putString("read_notifications", Gson().toJson(readNotifications)).apply()
    }

    fun getReadedNotification(): MutableList<String> {
        var readNotifications: MutableList<String> = ArrayList()
        try {
            // The "[]" default yields an empty list when nothing has been saved yet.
            readNotifications = Gson().fromJson(globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).getString("read_notifications", "[]"), Array<String>::class.java).toMutableList()
        } catch (e: Exception) {
            // stored value missing or malformed: keep the empty list
        }
        return readNotifications;

    }

    fun saveNotificationSize(size: Int) {
        // getSavedNotificationSize returns 0 until a count has been stored here.
        globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).edit().putInt("notifications", size).apply()
    }

    fun getSavedNotificationSize(): Int {
        return globalContext.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).getInt("notifications", 0)
    }


    fun getDeviceId(): String {
        // Returns an empty string until saveDeviceId has been called.
        return getPreferenceString(DEVICE_ID, "");
    }

    fun saveDeviceId(deviceId: String) {
        savePreferenceString(DEVICE_ID, deviceId)
    }
}
