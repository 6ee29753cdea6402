/*
 * Shows one section per day of a single WeekState: a header with the day's date and a nested list
 * of that day's registrations rendered by HistoryAdapter.
 */
package nl.melbetor.controller.history.detail

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nl.melbetor.R
import nl.melbetor.model.WeekState
import nl.alverex.wemalibrary.globalContext

class HistoryDayAdapter(var weekState: WeekState) : RecyclerView.Adapter<HistoryDayAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            globalContext.layoutInflater.inflate(R.layout.history_day_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return weekState.days.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.section_title).text = weekState.days[position].date
        // A new layout manager and HistoryAdapter are set on each bind, so a recycled row drops
        // the previous day's items and shows those of the day at this position.
        holder.itemView.findViewById<RecyclerView>(R.id.detailed_item_list).layoutManager =
            LinearLayoutManager(globalContext)
        holder.itemView.findViewById<RecyclerView>(R.id.detailed_item_list).adapter =
            HistoryAdapter(weekState.days[position].items)
    }
}
