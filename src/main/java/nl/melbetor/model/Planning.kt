/*
 * Holds one planned slot: its date and times, the available time, the linked work order and the
 * employees present, all starting from empty values.
 */
package nl.melbetor.model

class Planning {
    val _id: String = ""
    /*date string format*/
    val date: String = ""
    val start_datetime: String = ""
    val end_datetime: String = ""

    val start_time: String = ""
    val end_time: String = ""

    /*(Time string format)*/
    val available_time: String = ""
    var work_order_data: WorkOrder = WorkOrder()

    var employees_present: List<Employee> = emptyList()
    val mandatory_start_datetime: Boolean = false

}
