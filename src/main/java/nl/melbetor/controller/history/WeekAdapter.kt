/*
 * Shows one row per week of the stored work-order history and opens a detail screen for the tapped
 * week. The adapter keeps no copy of the data: item count, row text and the click handler all read
 * DataStorage.work_order_data.data.history directly. The list therefore stays in step only when
 * that list is replaced before the adapter is rebuilt, as WeekOverview does.
 */
package nl.melbetor.controller.history

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nl.melbetor.R
import nl.melbetor.controller.history.detail.HistoryOverview
import nl.melbetor.helper.DataStorage
import nl.alverex.wemalibrary.globalContext

class WeekAdapter : RecyclerView.Adapter<WeekAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            globalContext.layoutInflater.inflate(R.layout.history_week_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return DataStorage.work_order_data.data.history.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.week_no).text = "Week ${DataStorage.work_order_data.data.history[position].week}"

        // can_confirm picks which label and colour the status shows. Both labels end with the
        // week's total_hours in parentheses; the title above reads, say, Week 12 for week 12.
        if (DataStorage.work_order_data.data.history[position].can_confirm) {
            holder.itemView.findViewById<TextView>(R.id.status_txt).text = "NIET INGESTUURD (${DataStorage.work_order_data.data.history[position].total_hours})"
            holder.itemView.findViewById<TextView>(R.id.status_txt).setTextColor(Color.parseColor("#ffed00"))
        } else {
            holder.itemView.findViewById<TextView>(R.id.status_txt).text = "Afgerond (${DataStorage.work_order_data.data.history[position].total_hours})"
            holder.itemView.findViewById<TextView>(R.id.status_txt).setTextColor(Color.parseColor("#004996"))
        }

        holder.itemView.setOnClickListener {
            // Reads adapterPosition at tap time rather than the bound position. HistoryOverview
            // casts this shared slot back to WeekState.
            DataStorage.passedIntentData = DataStorage.work_order_data.data.history[holder.adapterPosition]

            globalContext.startActivity(
                Intent(
                    globalContext,
                    HistoryOverview::class.java
                )
            )
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
