/*
 * Holds one inbox message: the read flag and id are plain values, while the other fields are
 * DefaultData wrappers that each start as a fresh object.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class Inbox {


    val data: Inbox? = null
    var has_read: Boolean = false
    var _id: String = ""
    var name: DefaultData = DefaultData()
    var description: DefaultData = DefaultData()
    var attachments: DefaultData = DefaultData()
    var message_receivers: DefaultData = DefaultData()
    var time_created: DefaultData = DefaultData()
}
