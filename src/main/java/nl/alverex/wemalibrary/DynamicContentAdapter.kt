/*
 * Shows a list of content blocks in a RecyclerView, building each row's view by reflection from
 * the block's type string. getItemViewType turns the type into its index in ALL_TYPES,
 * onCreateViewHolder uses that same index into TYPE_CLASSES to load and construct a view class,
 * and onBindViewHolder casts the held view back and passes it the block.
 */
package nl.alverex.wemalibrary

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import nl.alverex.view.ContentBlockImage
import nl.alverex.model.DefaultData
import nl.alverex.view.ContentBlockText
import nl.alverex.view.ContentBlockTitle

/** Adapter for Content blocks **/
class DynamicContentAdapter(

        var contentBlocks: List<DefaultData>

        ) : RecyclerView.Adapter<DynamicContentAdapter.ContentBlockViewHolder>() {

    val TYPE_CLASS_PREFIX = "nl.alverex.view."

    /**
     * Positions here must line up with TYPE_CLASSES, since one index picks both the view class and
     * the bind branch; reordering either list pairs a type with the wrong view.
     */
    val ALL_TYPES = listOf(
            "text",
            "media",
            "wysiwyg",
            "external_link"
    )

    val TYPE_CLASSES = listOf(
            "ContentBlockTitle",
            "ContentBlockImage",
            "ContentBlockText",
            "ContentBlockLink"
    )

    override fun onBindViewHolder(holder: ContentBlockViewHolder, position: Int) {
        val type = ALL_TYPES.indexOf(contentBlocks[position].type);

        when(type) {
            0 -> (holder.contentBlock as? ContentBlockTitle)?.setData(contentBlocks[holder.adapterPosition])
            1 -> (holder.contentBlock as? ContentBlockImage)?.setData(contentBlocks[holder.adapterPosition])
            2 -> (holder.contentBlock as? ContentBlockText)?.setData(contentBlocks[holder.adapterPosition])
        }

    }

    /**
     * A type not in ALL_TYPES gives -1, whose TYPE_CLASSES lookup throws inside
     * onCreateViewHolder's try.
     */
    override fun getItemViewType(position: Int): Int {
        return ALL_TYPES.indexOf(contentBlocks[position].type)
    }

    override fun getItemCount(): Int {
        return contentBlocks.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentBlockViewHolder {
        return try {
            // For view type 1 this loads nl.alverex.view.ContentBlockImage; the class needs a
            // public no-argument constructor and must be a View, or construction or the holder's
            // cast throws.
            val typeClass = Class.forName("${TYPE_CLASS_PREFIX}${TYPE_CLASSES[viewType]}")
            ContentBlockViewHolder(typeClass.getConstructor().newInstance())
        }catch (e: Exception) {
            e.printStackTrace()
            // Any failure yields an empty View, which binding leaves empty, so one bad block does not
            // stop the whole list.
            ContentBlockViewHolder(View(globalContext))
        }

    }

    class ContentBlockViewHolder(v: Any): RecyclerView.ViewHolder(v as View) {
        var contentBlock: Any = v
    }

}
