/*
 * Receives Firebase messaging callbacks, but a new token only goes to the base class and incoming
 * messages are ignored.
 */
package nl.melbetor.helper

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Incoming messages are not handled here.
    }

}
