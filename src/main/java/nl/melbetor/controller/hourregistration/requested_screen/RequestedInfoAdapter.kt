/*
 * Shows a list of RequestedMaterialModel entries in a RecyclerView, one row per entry, with a
 * title made of the employee and date and a body listing that entry's items. The adapter reads the
 * items list on every bind, so replacing it takes effect on the next redraw.
 */
package nl.melbetor.controller.hourregistration.requested_screen

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nl.melbetor.R
import nl.melbetor.model.RequestedMaterialModel
import nl.alverex.wemalibrary.globalContext

class RequestedInfoAdapter(var items: List<RequestedMaterialModel>) :
    RecyclerView.Adapter<RequestedInfoAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            globalContext.layoutInflater.inflate(R.layout.planning_detail_requested_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.section_title).text = items[position].employee + " - " + items[position].date
        // Items are joined with newlines, so ["A", "B"] gives two lines and an entry without items
        // shows an empty body.
        holder.itemView.findViewById<TextView>(R.id.detailed_list).text = items[position].items.joinToString("\n")
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

}
