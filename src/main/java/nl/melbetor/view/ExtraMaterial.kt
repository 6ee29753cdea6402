/*
 * Custom view that shows extra materials in a horizontal row, each as a name with a bill image,
 * plus a button to add another. Callers push data through setExtraMaterials, which rebuilds the
 * RecyclerView's layout manager and adapter on every call. The add button asks for storage and
 * camera permissions first, then hands off to the bill picker of whichever screen hosts the view.
 * The inner adapter binds each entry's name and the media URL of its bill.
 */
package nl.melbetor.view

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nl.melbetor.R
import nl.melbetor.api.Router
import nl.melbetor.controller.MainActivity
import nl.melbetor.controller.hourregistration.HourRegistrationFragment
import nl.melbetor.controller.planning.HourRegistrationScreen
import nl.melbetor.controller.planning.request_material.RequestMaterialScreen
import nl.melbetor.model.HourRegistration
import nl.alverex.wemalibrary.fragmentContext
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.loadImage

class ExtraMaterial(context:Context, attrs:AttributeSet? = null) : LinearLayoutCompat(context, attrs) {
    private var extraMaterials: List<HourRegistration.NotedMaterialInfo.ExtraNotedMaterial> = ArrayList()
    /**
     * Keeps the given list reference and swaps in a new adapter, so every item is rebound on each
     * call.
     */
    fun setExtraMaterials(materials: List<HourRegistration.NotedMaterialInfo.ExtraNotedMaterial>) {
        extraMaterials = materials
        refreshRecyclerView()
    }
    private lateinit var addLineButton:LinearLayout
    private lateinit var extraMaterialList:RecyclerView

    init {
        initView(context, attrs)
    }

    private fun initView(context:Context, attrs:AttributeSet?) {
        // Inflating with this as root attaches the layout's children to this view, which the
        // findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.extra_material_view, this)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        extraMaterialList = findViewById(R.id.extra_material_list)
        addLineButton = findViewById(R.id.add_line_button)
        addLineButton.setOnClickListener {
            // A picker opens only when the permissions are granted, and a denial leaves the click
            // without effect. The host is picked by the runtime type of globalContext: a
            // MainActivity delegates to its current fragment, cast to HourRegistrationFragment,
            // and any other host is cast directly to one of the two screens.
            globalContext.checkPermissions(listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA)) { granted ->
                if (granted) {
                    // The bill picker lives on whichever screen hosts this view
                    if (globalContext is MainActivity)
                        (fragmentContext as HourRegistrationFragment).openGalleryForBill()
                    else if (globalContext is HourRegistrationScreen)
                        (globalContext as HourRegistrationScreen).openGalleryForBill()
                    else
                        (globalContext as RequestMaterialScreen).openGalleryForBill()
                }
            }
        }
    }

    private fun refreshRecyclerView() {
        // With reverseLayout set to true, entry 0 sits at the end of the horizontal row and later
        // entries extend back toward the start.
        extraMaterialList.layoutManager = LinearLayoutManager(globalContext, HORIZONTAL, true)
        extraMaterialList.adapter = ExtraMaterialAdapter(extraMaterials)
    }

    inner class ExtraMaterialAdapter(var extraMaterials: List<HourRegistration.NotedMaterialInfo.ExtraNotedMaterial>) : RecyclerView.Adapter<ExtraMaterialAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(globalContext).inflate(R.layout.extra_material_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val material = extraMaterials[position]
            holder.itemNameView.text = material.name
            // The stored bill reference is turned into a URL by Router.getMediaUrl before the
            // image is loaded.
            holder.itemBillView.loadImage(Router.getMediaUrl(material.bill))
        }

        override fun getItemCount(): Int {
            return extraMaterials.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemNameView: TextView = itemView.findViewById(R.id.name)
            val itemBillView: ImageView = itemView.findViewById(R.id.bill)
        }
    }
}
