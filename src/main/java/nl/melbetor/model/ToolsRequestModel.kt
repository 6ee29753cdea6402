/*
 * Builds a tools request from four passed values and fills in the employee itself during
 * construction.
 */
package nl.melbetor.model

import nl.melbetor.helper.SharedPreferenceHelper

class ToolsRequestModel(
    var workorder: LocalDefaultData,
    var tools_requested: LocalDefaultData,
    var date: LocalDefaultData,
    var attachments: LocalDefaultData
) {
    var employee: LocalDefaultData
    class Material(){
        var material: String = ""
        var amount: Double = 0.0
    }
    init{
        // A stored employee must exist first, or !! throws and construction fails.
        employee = LocalDefaultData("select_from_collection", SharedPreferenceHelper.getEmployee()!!._id)
    }
}
