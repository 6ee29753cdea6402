/*
 * Holds a work order's location, texts, project, required materials and tools, subcontractor
 * tasks, contact and rate groups, plus an optional hour registration. The two nested classes are
 * inner, so each of their instances needs an enclosing WorkOrder.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class WorkOrder {
    /**
     * This field stays null until it is assigned, while the other fields start as empty values.
     */
    var hour_registration_data: HourRegistration? = null
    var closed_for_me: Boolean = false

    val _id: String = ""

    val customer_bill_number: DefaultData = DefaultData()

    var address: DefaultData = DefaultData()
    val zipcode: DefaultData = DefaultData()
    val place: DefaultData = DefaultData()
    val description: DefaultData = DefaultData()
    val safety_instructions: DefaultData = DefaultData()
    val attachments: DefaultData = DefaultData()
    val code: DefaultData = DefaultData()
    val project_data: Project = Project()
    val project: DefaultData = DefaultData()
    val required_material_data: List<RequestedMaterialModel> = mutableListOf()
    /**
     * Tool requirements use the same RequestedMaterialModel type as materials.
     */
    val required_tool_data: List<RequestedMaterialModel> = mutableListOf()

    inner class RequiredMaterial {
        val material: Material = Material()
        val amount: String = ""
    }

    /**
     * Only code inside this class can assign this flag, but other code can read it.
     */
    var can_close: Boolean = false
        private set

    val subcontractor_tasks: List<RegisteredSubcontractorPersonTask> = mutableListOf()
    var hour_reg_rate_group: String = ""
    var customer_contact_data: CustomerContact = CustomerContact()
    var rate_group: DefaultData = DefaultData()

    inner class RegisteredSubcontractorPersonTask {
        val _id: String = ""
        val workorder: String = ""
        val subcontractor: SubcontractorPerson = SubcontractorPerson()
        val task: String = ""
        val date: String = ""
    }

}
