/*
 * Renders each Inbox as a card with its name and HTML description, and opens InboxDetailScreen
 * when the card is tapped. The card is white once the item is read and colorAccent while it is
 * unread. The tapped item is serialized with Gson into the "inbox" extra, and InboxDetailScreen
 * parses it back into an Inbox.
 */
package nl.melbetor.controller.inbox

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import nl.melbetor.R
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.model.Inbox
import nl.alverex.wemalibrary.fromHtml
import nl.alverex.wemalibrary.globalContext

class InboxDetailAdapter(var items: List<Inbox>) : RecyclerView.Adapter<InboxDetailAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = globalContext.layoutInflater.inflate(R.layout.inbox_overview_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.inbox_name).text = items[position].name.string
        holder.itemView.findViewById<TextView>(R.id.inbox_descr).text = items[position].description.string.fromHtml()
        if (items[position].has_read) {
            holder.itemView.findViewById<CardView>(R.id.card_view).setCardBackgroundColor(Color.parseColor("#FFFFFF"))
        } else {
            holder.itemView.findViewById<CardView>(R.id.card_view).setCardBackgroundColor(ResourceHelper.getColor(R.color.colorAccent))
        }

        // The position comes from holder.adapterPosition at click time, not from the bound
        // position. The item sent therefore matches the row's current place if the list changed
        // after binding.
        holder.itemView.setOnClickListener {
            globalContext.startActivity(
                Intent(globalContext, InboxDetailScreen::class.java).putExtra(
                    "inbox", Gson().toJson(items[holder.adapterPosition])
                )
            )
        }
    }

}
