/*
 * Groups inbox items under one date string, and both start empty.
 */
package nl.melbetor.model

class InboxDay() {

    var date: String = ""
    var inboxItems: MutableList<Inbox> = mutableListOf()

}
