/*
 * Thin wrappers that build the push-profile payload, forward it to ApiHelper and pass the caller's
 * completionHandler through unchanged.
 */
package nl.melbetor.helper

import nl.melbetor.model.PushProfile

object DeviceProfileHelper {

    fun registerDevice(completionHandler: () -> Unit) {
        // Registers only when the DEVICE_ID preference is missing or empty. Otherwise nothing is
        // sent and completionHandler is never called.
        if (SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.DEVICE_ID, "") == "") {
            ApiHelper.registerDeviceProfile(completionHandler = completionHandler)
        }
    }

    fun appendPushToken(push_token: String, completionHandler: () -> Unit) {
        ApiHelper.appendPushToken(push_token, completionHandler)
    }

    fun appendUserId(user_id: String, completionHandler: () -> Unit) {
        val pushProfile = PushProfile(user_id)

        ApiHelper.updateDeviceProfile(pushProfile, completionHandler)
    }

    fun reset(completionHandler: () -> Unit) {

        // Sends a profile built with no arguments, which replaces whatever was stored before.
        val pushProfile = PushProfile()
        ApiHelper.updateDeviceProfile(pushProfile, completionHandler)
    }

    fun updateWholeProfileToken(profile: Any, completionHandler: () -> Unit) {
        ApiHelper.updateDeviceProfile(profile, completionHandler)
    }
}
