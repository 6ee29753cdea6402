/*
 * Lists the hour registrations of one day, each row showing its work order's hours, code,
 * customer, internal project number, address, contact and description. Tapping a row wraps that
 * registration into a new Planning, leaves it in DataStorage.passedIntentData and opens
 * HourRegistrationScreen with the history extra set to true. HistoryDayAdapter creates one
 * instance per day row.
 */
package nl.melbetor.controller.history.detail

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nl.melbetor.R
import nl.melbetor.controller.planning.HourRegistrationScreen
import nl.melbetor.helper.DataStorage
import nl.melbetor.model.Planning
import nl.melbetor.model.WeekState
import nl.alverex.wemalibrary.fromHtml
import nl.alverex.wemalibrary.globalContext

class HistoryAdapter(var hoursList: List<WeekState.Day.DayRegistration>) :
    RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = globalContext.layoutInflater.inflate(
            R.layout.history_detailed_list_item,
            parent,
            false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return hoursList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.planning_time).text = hoursList[position].total_hours
        holder.itemView.findViewById<TextView>(R.id.workorder_number).text = hoursList[position].work_order.code.string
        holder.itemView.findViewById<TextView>(R.id.workorder_customer_name).text = hoursList[position].work_order.project_data.customer_data.name.string
        holder.itemView.findViewById<TextView>(R.id.intern_project_number).text = hoursList[position].work_order.project_data.project_number_intern.string
        holder.itemView.findViewById<TextView>(R.id.workorder_address).text = hoursList[position].work_order.address?.string
        // Joins place and zipcode with one space, place first: with place P and zipcode Z the text
        // is "P Z".
        holder.itemView.findViewById<TextView>(R.id.workorder_zipcode_and_place).text = "${hoursList[position].work_order.place?.string} ${hoursList[position].work_order.zipcode?.string}"
        holder.itemView.findViewById<TextView>(R.id.workorder_contact_person).text = hoursList[position].work_order.customer_contact_data.name
        // The description is treated as HTML and passed through fromHtml before display.
        holder.itemView.findViewById<TextView>(R.id.description).text = hoursList[position].work_order.description.string.fromHtml()

        holder.itemView.setOnClickListener {
            val planning = Planning()
            // The work order has to be assigned before its hour_registration_data is set.
            // Otherwise the registration would land on the Planning's own work order, which this
            // line replaces.
            planning.work_order_data = hoursList[holder.adapterPosition].work_order
            planning.work_order_data.hour_registration_data =
                hoursList[holder.adapterPosition].hour_registration
            DataStorage.passedIntentData = planning

            globalContext.startActivity(
                Intent(globalContext, HourRegistrationScreen::class.java).putExtra("history", true)
            )
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
