/*
 * Models a message whose fields are DefaultData wrappers, and the two-argument constructor builds
 * an entry that carries only a header flag and a creation time.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class Message() {

    constructor(is_header: Boolean, time_created: DefaultData) : this() {
        this.time_created = time_created
        this.is_header = is_header
    }

    val _id: String = ""
    var name: DefaultData = DefaultData()
    var description: DefaultData = DefaultData()
    var time_created: DefaultData = DefaultData()
    var message_receivers: DefaultData = DefaultData()
    var attachments: DefaultData = DefaultData()

    /**
     * Stays false for messages built with the no-argument constructor, and only the two-argument
     * constructor sets it.
     */
    var is_header: Boolean = false

}
