/*
 * Mutable record naming one subcontractor on a work order, with its administration flag.
 */
package nl.melbetor.model

class WorkOrderSubcontractor(
    var subcontractor: String = "",
    var processed_by_administration: Boolean = false) {
}
