/*
 * Binds a list of Planning entries to RecyclerView rows and opens a detail screen when a row is
 * tapped. onCreateViewHolder inflates a row layout with the shared global context, and ViewHolder
 * looks up six TextViews once per row. onBindViewHolder fills those views, plus three more that it
 * finds again on every bind. A tap turns the whole Planning into JSON and starts WorkOrderDetail
 * for a result through fragmentContext with request code 200, so the result is delivered to that
 * fragment rather than to this adapter.
 */
package nl.melbetor.controller.planning

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import nl.melbetor.R
import nl.melbetor.model.Planning
import nl.alverex.wemalibrary.fragmentContext
import nl.alverex.wemalibrary.formatCustomDate
import nl.alverex.wemalibrary.fromHtml
import nl.alverex.wemalibrary.globalContext

/**
 * items is read directly by getItemCount and onBindViewHolder, so after reassigning it the list
 * only changes on screen once the adapter is notified of the change.
 */
class WorkOrderAdapter(var items: List<Planning>) : RecyclerView.Adapter<WorkOrderAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // adding it, because RecyclerView adds the row itself.
        val v = LayoutInflater.from(globalContext)
                .inflate(R.layout.workorder_overview_item, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemPlannedWorkOrder = items[position]

        holder.itemWorkOrderNumber.text = itemPlannedWorkOrder.work_order_data.code.string
        holder.itemView.findViewById<TextView>(R.id.workorder_customer_name).text = itemPlannedWorkOrder.work_order_data.project_data.customer_data.name.string
        holder.itemView.findViewById<TextView>(R.id.intern_project_number).text = itemPlannedWorkOrder.work_order_data.project_data.project_number_intern.string
        // The pattern gives a two-digit day and month and a four-digit year, separated by dashes.
        holder.itemPlanningTime.text = itemPlannedWorkOrder.start_datetime.formatCustomDate("dd-MM-yyyy")
        holder.itemWorkOrderAddress.text = itemPlannedWorkOrder.work_order_data.address?.string
        // A null zipcode or place is left empty on its side of the comma.
        holder.itemWorkOrderZipcodeAndPlace.text = (itemPlannedWorkOrder.work_order_data.zipcode?.string ?: "") + ", " + (itemPlannedWorkOrder.work_order_data.place?.string ?: "")
        holder.itemWorkOrderContactPerson.text = itemPlannedWorkOrder.work_order_data.customer_contact_data.name
        holder.itemWorkOrderDescription.text = itemPlannedWorkOrder.work_order_data.description.string.fromHtml()
        holder.itemPlanningTime.visibility = View.VISIBLE
        // The "Einddatum:" prefix is followed by a line break, so the date sits on its own line
        // under the label.
        holder.itemView.findViewById<TextView>(R.id.end_date).text = "Einddatum:\n" + itemPlannedWorkOrder.end_datetime.formatCustomDate("dd-MM-yyyy")

        // The time label shows the start time only when it is mandatory; other rows leave it empty.
        if (itemPlannedWorkOrder.mandatory_start_datetime) {
            holder.itemView.findViewById<TextView>(R.id.time_label).text = itemPlannedWorkOrder.start_datetime.formatCustomDate("HH:mm") + " uur"
        } else {
            holder.itemView.findViewById<TextView>(R.id.time_label).text = ""
        }

        // The listener is replaced on each bind, so a recycled row opens the Planning it currently
        // shows and not the one it was first bound to.
        holder.itemView.setOnClickListener {
            goToDetailPage(itemPlannedWorkOrder)
        }

    }

    /**
     * WorkOrderDetail.setupData reads the "work_order" and "rate_group" keys, so renaming either
     * one here must be matched there. The rate group is sent separately even though it is also
     * inside the JSON.
     */
    private fun goToDetailPage(item: Planning) {
        val intent = Intent(globalContext, WorkOrderDetail::class.java)
        val gson = Gson()

        intent.putExtra("work_order", gson.toJson(item))
        intent.putExtra("rate_group", item.work_order_data.hour_reg_rate_group)
        fragmentContext.startActivityForResult(intent, 200)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Only these six views are cached per inflated row; the customer name, project number, end
     * date and time label are looked up with findViewById on every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemWorkOrderNumber: TextView = itemView.findViewById(R.id.workorder_number)
        val itemPlanningTime: TextView = itemView.findViewById(R.id.planning_time)
        val itemWorkOrderAddress: TextView = itemView.findViewById(R.id.workorder_address)
        val itemWorkOrderZipcodeAndPlace: TextView = itemView.findViewById(R.id.workorder_zipcode_and_place)
        val itemWorkOrderContactPerson: TextView = itemView.findViewById(R.id.workorder_contact_person)
        val itemWorkOrderDescription: TextView = itemView.findViewById(R.id.description)
    }
}
