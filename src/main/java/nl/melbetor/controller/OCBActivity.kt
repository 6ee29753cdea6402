/*
 * Shared base for the app's activities; it adds nothing to ApplicationActivity.
 */
package nl.melbetor.controller

import nl.alverex.wemalibrary.ApplicationActivity

open class OCBActivity : ApplicationActivity() {
}
