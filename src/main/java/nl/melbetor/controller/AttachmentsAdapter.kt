package nl.melbetor.controller

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView
import nl.melbetor.R
import nl.melbetor.api.Router
import nl.melbetor.helper.ResourceHelper
import nl.alverex.wemalibrary.globalContext

/**
 * Attachments adapter for creating the list of attachments
 * clicking an attachments opens a browser/popup with the content of the attachment
 *
 * @param attachments the list of attachments
 * @param attachmentDisplayValues the list of attachments to display in the list
 */
class AttachmentsAdapter(var attachments:MutableList<String>, var attachmentDisplayValues:MutableList<String>) : RecyclerView.Adapter<AttachmentsAdapter.ViewHolder>() {
    //Create Holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated without attaching to the parent; RecyclerView adds the view itself.
        val view = LayoutInflater.from(globalContext).inflate(R.layout.attachment_item,parent,false)
        return ViewHolder(view)
    }
    //Bind the item name and open the attachment when the item is clicked
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Display names are looked up by the same position as attachments, so this list must be at
        // least as long as attachments. The item count comes from attachments only.
        holder.itemName.text = attachmentDisplayValues[position]
        holder.itemView.setOnClickListener {
            //Build a custom tab with the primary color as toolbar color
            val builder = CustomTabsIntent.Builder()
            // The toolbar colour is resolved on each click, so it uses the current colorPrimary
            // value.
            builder.setToolbarColor(ResourceHelper.getColor(R.color.colorPrimary))
            val intent = builder.build()
            // The type comes from the last three characters, compared case-sensitively. "plan.pdf"
            // opens in the viewer, while "plan.PDF" opens directly.
            if(attachments[position].takeLast(3) == "pdf"){
                //If the file is a pdf, it opens a google docs preview in a browser with a toolbar at the top
                intent.launchUrl(globalContext,Uri.parse("https://docs.google.com/gview?embedded=true&url=${Router.getMediaUrl(attachments[position])}"))
            }else{
                //If the file is something else it opens the file directly in the browser
                intent.launchUrl(globalContext,Uri.parse("${Router.getMediaUrl(attachments[position])}"))
            }
        }
    }
    //get amount of items in the list to make and fill
    override fun getItemCount(): Int {
        // The row count comes from attachments, not from the display list.
        return attachments.count()
    }
    //ViewHolder for setting the Views in the layout inside the holder
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val itemName: TextView = itemView.findViewById(R.id.item_name)
    }
}
