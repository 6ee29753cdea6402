/*
 * Groups six optional lists of RequestedMaterialModel, one for each kind of noted item, and all
 * stay null until assigned, while data can hold another NotedMaterials.
 */
package nl.melbetor.model

class NotedMaterials {


    var data: NotedMaterials? = null
    var noted_deviations: List<RequestedMaterialModel>? = null
    var noted_extra_materials: List<RequestedMaterialModel>? = null
    var noted_processed_materials: List<RequestedMaterialModel>? = null
    var noted_retour_materials: List<RequestedMaterialModel>? = null
    var noted_subcontractors: List<RequestedMaterialModel>? = null
    var noted_tools: List<RequestedMaterialModel>? = null



}
