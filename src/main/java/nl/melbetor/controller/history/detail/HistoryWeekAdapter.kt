package nl.melbetor.controller.history.detail

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nl.melbetor.R
import nl.melbetor.model.WeekState
import nl.alverex.wemalibrary.globalContext

/**
 * Shows one sectioned row per entry in weekState.days, and every row carries the same week title.
 */
class HistoryWeekAdapter( var weekState: WeekState): RecyclerView.Adapter<HistoryWeekAdapter.ViewHolder>()
{
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val inflater = globalContext.layoutInflater
        val v = inflater.inflate(R.layout.history_sectioned_list_item, parent, false)

        return ViewHolder(v)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.section_title).text = "Week ${weekState.week}"

        // A new reversed layout manager is built on every bind, because a RecyclerView cannot
        // share one manager with another list.
        val layoutManager = LinearLayoutManager(globalContext, LinearLayoutManager.VERTICAL, true)
        // Together with reverseLayout, this keeps the items anchored at the bottom of the inner
        // list.
        layoutManager.stackFromEnd = true
        holder.itemView.findViewById<RecyclerView>(R.id.detailed_item_list).layoutManager = layoutManager
        holder.itemView.findViewById<RecyclerView>(R.id.detailed_item_list).adapter = HistoryAdapter(weekState.days[position].items)
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return weekState.days.count()
    }
}
