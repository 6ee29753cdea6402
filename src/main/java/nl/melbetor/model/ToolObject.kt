/*
 * Wraps a tool string with an administration-processed flag that starts false.
 */
package nl.melbetor.model

class ToolObject(var tool: String) {
    var processed_by_administration: Boolean = false
}
