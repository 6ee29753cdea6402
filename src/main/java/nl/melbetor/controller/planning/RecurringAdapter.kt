/*
 * Lists recurring work orders in a RecyclerView and opens WorkOrderDetail for the one tapped. Each
 * row shows the code, customer, internal project number, address, contact person and HTML-rendered
 * description, and the planning time is hidden. Tapping wraps the work order in a new Planning,
 * serialises it with Gson, and starts the detail screen for a result through fragmentContext.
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
import nl.melbetor.model.WorkOrder
import nl.alverex.wemalibrary.fragmentContext
import nl.alverex.wemalibrary.fromHtml
import nl.alverex.wemalibrary.globalContext

/**
 * items is a public var. Per the RecyclerView contract, a newly assigned list only shows after the
 * adapter is notified of the change.
 */
class RecurringAdapter(var items: List<WorkOrder>) :
        RecyclerView.Adapter<RecurringAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(globalContext)
                .inflate(R.layout.workorder_overview_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.itemWorkOrderNumber.text = item.code.string
        // Address, zipcode and place may be null; a missing part is left empty.
        holder.itemWorkOrderAddress.text = item.address?.string
        // With both zipcode and place null, this line reads ", ".
        holder.itemWorkOrderZipcodeAndPlace.text = "${item.zipcode?.string ?: ""}, ${item.place?.string ?: ""}"
        holder.itemWorkOrderContactPerson.text = item.customer_contact_data.name
        holder.itemWorkOrderDescription.text = item.description.string.fromHtml()

        holder.itemWorkOrderNumber.text = item.code.string
        holder.itemView.findViewById<TextView>(R.id.workorder_customer_name).text = item.project_data.customer_data.name.string
        holder.itemView.findViewById<TextView>(R.id.intern_project_number).text = item.project_data.project_number_intern.string
        holder.itemWorkOrderAddress.text = item.address?.string
        holder.itemWorkOrderZipcodeAndPlace.text = "${item.zipcode?.string ?: ""}, ${item.place?.string ?: ""}"
        holder.itemWorkOrderContactPerson.text = item.customer_contact_data.name
        holder.itemWorkOrderDescription.text = item.description.string.fromHtml()
        // Hidden for every row, so a recycled holder never shows a planning time.
        holder.itemPlanningTime.visibility = View.GONE
        holder.itemView.setOnClickListener { goToDetailPage(item) }
    }

    private fun goToDetailPage(item: WorkOrder) {
        val intent = Intent(globalContext, WorkOrderDetail::class.java)
        val planning = Planning()
        planning.work_order_data = item
        // The detail screen gets the work order inside an otherwise default Planning as JSON, plus
        // its rate group and a recurring flag set to true.
        intent.putExtra("work_order", Gson().toJson(planning))
        intent.putExtra("rate_group", item.hour_reg_rate_group)
        intent.putExtra("recurring", true)
        // The result comes back to fragmentContext under request code 200.
        fragmentContext.startActivityForResult(intent, 200)
    }

    override fun getItemCount() = items.size

    /**
     * Looks up the row's views once per holder. The description id comes from the library's R
     * class, not the app's.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemWorkOrderNumber: TextView = itemView.findViewById(R.id.workorder_number)
        val itemPlanningTime: TextView = itemView.findViewById(R.id.planning_time)
        val itemWorkOrderAddress: TextView = itemView.findViewById(R.id.workorder_address)
        val itemWorkOrderZipcodeAndPlace: TextView = itemView.findViewById(R.id.workorder_zipcode_and_place)
        val itemWorkOrderContactPerson: TextView = itemView.findViewById(R.id.workorder_contact_person)
        val itemWorkOrderDescription: TextView = itemView.findViewById(nl.alverex.wemalibrary.R.id.description)
    }

}
