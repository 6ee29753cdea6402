/*
 * Binds one row per InboxDay. Each row shows the day's formatted date and hosts a nested vertical
 * list whose InboxDetailAdapter renders that day's Inbox items. All nested lists share one
 * RecycledViewPool, so item views that scroll out of one day can be reused by another.
 */
package nl.melbetor.controller.inbox

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nl.melbetor.R
import nl.melbetor.helper.getDateFormat
import nl.melbetor.model.InboxDay
import nl.alverex.wemalibrary.globalContext

class InboxAdapter(var items: List<InboxDay>) : RecyclerView.Adapter<InboxAdapter.ViewHolder>() {
    /**
     * Shared by every nested list set up in onBindViewHolder. Rows that were bound before this
     * field is replaced keep the old pool.
     */
    var viewPool = RecyclerView.RecycledViewPool()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = globalContext.layoutInflater.inflate(R.layout.inbox_header_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.date).text = getDateFormat(items[position].date)
        // A new layout manager and adapter are made on every bind, so a recycled row always shows
        // the items of its new position.
        val layoutmanager = LinearLayoutManager(globalContext, LinearLayoutManager.VERTICAL, false)
        holder.itemView.findViewById<RecyclerView>(R.id.inbox_header_list).layoutManager = layoutmanager
        holder.itemView.findViewById<RecyclerView>(R.id.inbox_header_list).adapter = InboxDetailAdapter(items[position].inboxItems)
        holder.itemView.findViewById<RecyclerView>(R.id.inbox_header_list).setRecycledViewPool(viewPool)
    }
}
