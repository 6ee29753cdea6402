/*
 * Shows a list of Planning entries as work-order cards in a RecyclerView and opens a detail screen
 * when a card is tapped. onBindViewHolder copies work-order fields from the planning at a position
 * into the TextViews cached by ViewHolder and installs a click listener on the row. The listener
 * serializes the planning to JSON with Gson and starts WorkOrderDetail for a result through
 * fragmentContext, so fragmentContext must be set before any row is tapped. getItemCount and
 * binding both read the public items list.
 */
package nl.melbetor.controller.planning

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import nl.melbetor.R
import nl.melbetor.model.HourRegistration
import nl.melbetor.model.Planning
import nl.alverex.wemalibrary.fragmentContext
import nl.alverex.wemalibrary.fromHtml
import nl.alverex.wemalibrary.globalContext

/**
 * Replacing items does not refresh the list by itself; the RecyclerView only redraws after a
 * notify call.
 */
class DoneAdapter(var items:List<Planning>) : RecyclerView.Adapter<DoneAdapter.ViewHolder>() {

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): DoneAdapter.ViewHolder {
        // Passing parent with attachToRoot false applies the parent's layout params while leaving
        // attachment to the RecyclerView.
        return ViewHolder(
            LayoutInflater.from(globalContext).inflate(
                R.layout.workorder_overview_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(@NonNull holder: DoneAdapter.ViewHolder, position: Int) {
        // These fields are force-unwrapped, so a planning with no work_order_data or a null nested
        // value throws while binding.
        holder.itemWorkOrderNumber.text = items[position].work_order_data!!.code!!.string
        holder.itemWorkOrderAddress.text = items[position].work_order_data!!.address!!.string
        holder.itemWorkOrderZipcodeAndPlace.text = "${items[position].work_order_data!!.zipcode!!.string}, ${items[position].work_order_data!!.place!!.string}"
        holder.itemWorkOrderContactPerson.text = items[position].work_order_data!!.customer_contact_data!!.name
        holder.itemWorkOrderDescription.text = items[position].work_order_data!!.description!!.string.fromHtml()
        holder.itemWorkOrderNumber.text = items[position].work_order_data!!.code!!.string

        // These two views are looked up on every bind instead of being cached in ViewHolder.
        holder.itemView.findViewById<TextView>(R.id.workorder_customer_name).text = items[position].work_order_data!!.project_data!!.customer_data!!.name!!.string
        holder.itemView.findViewById<TextView>(R.id.intern_project_number).text = items[position].work_order_data!!.project_data!!.project_number_intern!!.string
        // Date and available time go on two lines, for example "2024-01-05\n08:00".
        holder.itemPlanningTime.text = items[position].date +"\n"  + items[position].available_time

        holder.itemWorkOrderAddress.text = items[position].work_order_data!!.address?.string
        holder.itemWorkOrderZipcodeAndPlace.text = "${items[position].work_order_data!!.zipcode?.string}, ${items[position].work_order_data!!.place?.string}"
        holder.itemWorkOrderContactPerson.text = items[position].work_order_data!!.customer_contact_data!!.name
        holder.itemWorkOrderDescription.text = items[position].work_order_data!!.description!!.string.fromHtml()

        // The click handler uses the planning bound here, not a later lookup by position
        val planning = items[position]

        holder.itemView.setOnClickListener {

            var intent = Intent(globalContext, WorkOrderDetail::class.java)
            intent.putExtra("work_order", Gson().toJson(planning))

            // rate_group is only added when an hour registration exists, so the detail screen must
            // handle its absence.
            if (planning.work_order_data!!.hour_registration_data != null) {
                val hourRegistration: HourRegistration = planning.work_order_data!!.hour_registration_data!!
                intent.putExtra("rate_group", hourRegistration.rate_group)
            }

            // The result comes back to fragmentContext's result callback with request code 200.
            fragmentContext!!.startActivityForResult(
                intent,
                200
            )
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val itemWorkOrderNumber: TextView = itemView.findViewById(R.id.workorder_number)
        val itemPlanningTime: TextView = itemView.findViewById(R.id.planning_time)
        val itemWorkOrderAddress: TextView = itemView.findViewById(R.id.workorder_address)
        val itemWorkOrderZipcodeAndPlace: TextView = itemView.findViewById(R.id.workorder_zipcode_and_place)
        val itemWorkOrderContactPerson: TextView = itemView.findViewById(R.id.workorder_contact_person)
        /**
         * This id comes from the library's R class, not the app's.
         */
        val itemWorkOrderDescription: TextView = itemView.findViewById(nl.alverex.wemalibrary.R.id.description)
    }
}
