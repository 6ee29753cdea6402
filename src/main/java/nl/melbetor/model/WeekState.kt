/*
 * Describes one week's hours: its date range, total, confirm flag, week and year, and per-day
 * registrations linked to work orders.
 */
package nl.melbetor.model

class WeekState {
    val start_date: String = ""
    val end_date: String = ""

    /**
     * The setter is private, so outside code can read this field but not assign it, and the same
     * holds for can_confirm, week and year.
     */
    var total_hours: Float = 0F
        private set

    var can_confirm: Boolean = false
        private set


    var week: Int = 0
        private set
    var year: Int = 0
        private set

    val days: List<Day> = mutableListOf()

    class Day {
        var date: String = ""
        var items: List<DayRegistration> = mutableListOf()

        class DayRegistration {
            var total_hours: String = ""
            var hour_registration: HourRegistration = HourRegistration()
            var work_order: WorkOrder = WorkOrder()
        }
    }


}
