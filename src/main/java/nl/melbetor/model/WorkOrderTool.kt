/*
 * Mutable record of one work-order tool line, shaped like the material line with price and display
 * fields.
 */
package nl.melbetor.model

class WorkOrderTool(
    var tool:String = "",
    var amount: Double = 0.0,
    var processed_by_administration: Boolean = false,
    var specification: MutableList<Double>? = null
) {
    var price: Price? = null
    var display_value: String? = null
    var display_type: String? = null
}
