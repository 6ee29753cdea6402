/*
 * Holds a price's specification flag, its import and export strings, a type and the type's display
 * text.
 */
package nl.melbetor.model

class Price {
    var specification: Boolean = false
    var import: String = ""
    var export: String = ""
    var type: String = ""
    var type_display: String = ""

}
