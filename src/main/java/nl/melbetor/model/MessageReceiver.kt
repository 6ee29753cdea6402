/*
 * Records whether one employee, given by id, has read a message.
 */
package nl.melbetor.model

class MessageReceiver {

    var has_read: Boolean = false
    var employee: String = ""

}
