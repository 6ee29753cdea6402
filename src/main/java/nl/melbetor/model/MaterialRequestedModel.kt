/*
 * Lists requested work-order materials with free-text deviations, and both start empty.
 */
package nl.melbetor.model

class MaterialRequestedModel {

    var items: MutableList<WorkOrderMaterial> = mutableListOf()
    var deviations: String = ""

}
