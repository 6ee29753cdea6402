/*
 * Shows subcontractors as tappable rows and keeps a shared selection list in step with the taps. A
 * row shows a check mark when selectedSubcontractors holds an entry whose subcontractor equals
 * that row's _id. Tapping a row adds or removes such an entry and then redraws every row. The
 * selection list is the same object the caller passed in, so the caller sees the edits without any
 * copy-back step.
 */
package nl.melbetor.controller.hourregistration.subcontractor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nl.melbetor.R
import nl.melbetor.model.SubContractor
import nl.melbetor.model.WorkOrderSubcontractor
import nl.alverex.wemalibrary.globalContext

class SubcontractorAdapter(private var filteredItems: MutableList<SubContractor>, var selectedSubcontractors: MutableList<WorkOrderSubcontractor>) :
    RecyclerView.Adapter<SubcontractorAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(globalContext).inflate(R.layout.tool_selector_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The click listener below captures this subContractor. Each bind installs a fresh
        // listener, so a recycled holder never acts on the item it showed before.
        var subContractor = filteredItems[holder.adapterPosition]
        holder.itemName.text = subContractor.name.string

        if (selectedSubcontractors.firstOrNull{it.subcontractor == subContractor._id} != null) {
            holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.GONE
        }


        // Toggle the selection of this subcontractor
        holder.itemView.setOnClickListener {
            // Selection is matched by _id alone and rechecked at tap time. This keeps the toggle
            // right even if the list changed after the row was bound.
            val isSelected = selectedSubcontractors.firstOrNull{it.subcontractor == subContractor._id} != null

            if (isSelected) {
                // Removes only the first entry with this _id.
                selectedSubcontractors.remove(selectedSubcontractors.firstOrNull{it.subcontractor == subContractor._id}!!)
                notifyDataSetChanged()
            } else {
                selectedSubcontractors.add(WorkOrderSubcontractor(subContractor._id))
                notifyDataSetChanged()
            }
        }

    }


    override fun getItemCount(): Int {
        return filteredItems.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemName: TextView = itemView.findViewById(R.id.item_name)

    }

}
