/*
 * Builds a material request from four LocalDefaultData values and fills in the employee itself.
 */
package nl.melbetor.model

import nl.melbetor.helper.SharedPreferenceHelper

class MaterialRequestModel(var workorder: LocalDefaultData, var materials_requested: LocalDefaultData, var date: LocalDefaultData, var attachments: LocalDefaultData) {

    /**
     * Evaluated on construction: it throws if no employee is stored, so a request can be built
     * only after an employee is saved.
     */
    var employee: LocalDefaultData = LocalDefaultData("select_from_collection", SharedPreferenceHelper.getEmployee()!!._id)


    class Material{

        var amount: Double = 0.0
        var material: String = ""

    }
}
