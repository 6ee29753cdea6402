/*
 * Models one registration of hours as a tree of mutable properties: top-level strings hold the
 * employee, project, work order, rate group, date and signature, while nested classes group hour
 * entries, material notes and subcontractors. Every property starts at an empty, false or freshly
 * built default, so only the id and the linked bill can be null.
 */
package nl.melbetor.model

class HourRegistration {

    /**
     * Null until the registration is stored: a loaded registration brings it, and an added one gets
     * the id that the server hands back.
     */
    var _id: String? = null
    var confirmed: Boolean = false
    var linked_bill: String? = null
    var processed_by_administration: Boolean = false
    var autograph: String = ""
    var date: String = ""
    var description: String = ""
    var employee: String = ""
    /**
     * Each entry pairs an hour value with a code, both kept as text, and the list starts empty.
     */
    var hours: MutableList<HourCodePair> = mutableListOf()
    /**
     * Non-null from the start, so prepared, extra and deviations can be reached without null
     * checks.
     */
    var material: NotedMaterialInfo = NotedMaterialInfo()
    var project: String = ""
    var rate_group: String = ""
    var planning_item: String = ""
    var tools: MutableList<WorkOrderTool> = mutableListOf()
    var subcontractors: SubContractorObject = SubContractorObject()
    var workorder: String = ""


    /**
     * Leaves every property at its default.
     */
    constructor()

    /**
     * Presets only rate group, work order and project, so hours, material, tools and
     * subcontractors stay empty until filled.
     */
    constructor(rate_group: String, workorder: String,  project: String){
        this.rate_group = rate_group
        this.workorder = workorder
        this.project = project
    }

    class HourCodePair{
        var value: String = ""
        var code: String = ""
    }

    /**
     * Keeps subcontractors in two separate lists, items and extra, each starting empty.
     */
    class SubContractorObject {
        var items: MutableList<SubContractor> = mutableListOf()
        var extra: MutableList<SubContractor> = mutableListOf()
    }

    /**
     * The name defaults to empty text, and each subcontractor carries its own administration flag.
     */
    class SubContractor(var subcontractor: String = "") {
        var processed_by_administration: Boolean = false
    }

    class Tools{

        var processed_by_administration: Boolean = false
        var tools: String = ""

    }

    class NotedMaterialInfo {

        var prepared: PreparedMaterialInfo = PreparedMaterialInfo()
        var extra: MutableList<ExtraNotedMaterial> = mutableListOf()
        var deviations: Deviation = Deviation()


        class PreparedMaterialInfo{

            // Prepared material is held in two lists of work-order materials, processed and
            // returned, so one material can appear in either.
            var processed: MutableList<WorkOrderMaterial> = mutableListOf()
            var retour: MutableList<WorkOrderMaterial> = mutableListOf()

        }

        class NotedMaterial{

            var amount: Double = 0.0
            var processed_by_administration: Boolean = false
            var material: String = ""
            var type_display: String = ""

        }

        /**
         * Extra material is described only by free text for name and bill, each empty by default.
         */
        class ExtraNotedMaterial(var name: String = "", var bill: String = "") {
            var processed_by_administration: Boolean = false
        }

        class Deviations{

            var processed_by_administration: Boolean = false
            var deviations: String = ""

        }

    }


}
