/*
 * Names an image and its bill, and flags it as not yet processed by administration.
 */
package nl.melbetor.model

class WorkOrderImage(
    var name: String = "",
    var bill: String = ""
) {
    var processed_by_administration: Boolean = false
}
