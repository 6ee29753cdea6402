/*
 * Shows a list of work orders, one row per entry in filteredResults. Each row shows the code, the
 * customer name with the internal project number, the address line and the description. Tapping a
 * row passes that work order to the owning screen.
 */
package nl.melbetor.controller.hourregistration

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import nl.melbetor.R
import nl.melbetor.model.WorkOrderForExtraHours
import nl.alverex.wemalibrary.fromHtml
import nl.alverex.wemalibrary.globalContext

class WorkOrderSelectAdapter(
        var filteredResults: List<WorkOrderForExtraHours>,
        var workOrderSelectScreen: WorkOrderSelectScreen
) :
        RecyclerView.Adapter<WorkOrderSelectAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent is
        // still passed so the layout params resolve.
        val view = globalContext.layoutInflater.inflate(R.layout.project_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.textView5).text =
            filteredResults[position].code.string
        // The customer name and the internal project number are shown on two lines in one
        // TextView. The address field joins address, zipcode and place with commas.
        holder.itemView.findViewById<TextView>(R.id.textView7).text =
            filteredResults[position].project.customer.name.string + "\n" +
                    filteredResults[position].project.project_number_intern.string
        holder.itemView.findViewById<TextView>(R.id.address).text =
            filteredResults[position].address.string + ", "+ filteredResults[position].zipcode.string + ", "+ filteredResults[position].place.string
        holder.itemView.findViewById<TextView>(R.id.description).text =
            filteredResults[position].description.string.fromHtml()

        // The listener is set again on every bind, so a recycled row always selects the work order
        // it currently shows.
        holder.itemView.setOnClickListener {
            workOrderSelectScreen.selectWorkOrder(filteredResults[position])
        }
    }

    /**
     * Reads the current size of filteredResults. After that list is replaced, the adapter has to
     * be notified before the new count is used.
     */
    override fun getItemCount(): Int
    {
        return filteredResults.size
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
