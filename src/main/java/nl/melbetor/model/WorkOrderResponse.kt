/*
 * Wraps a Data object that groups normal and finished plannings, recurring work orders and week
 * history, all starting as empty lists.
 */
package nl.melbetor.model

import java.util.ArrayList

class WorkOrderResponse {
    val data = Data()

    inner class Data {
        val current_date: String = ""
        val normal: List<Planning> = ArrayList()
        val finished: List<Planning> = ArrayList()
        val recurring: List<WorkOrder> = ArrayList()
        val history: List<WeekState> = ArrayList()
    }
}
