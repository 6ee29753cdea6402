/*
 * Lets the user pick one material from the list held in DataStorage and returns it to the calling
 * screen as an activity result. onCreate copies the stored materials into filteredMaterials, then
 * builds the toolbar, the list and the search field. Typing in the search field rebuilds
 * filteredMaterials and installs a fresh adapter. Tapping a row sends back the material's id, its
 * price as JSON, its display type and its description, together with the position the caller
 * passed in, and then closes the screen.
 */
package nl.melbetor.controller.hourregistration.material

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_material_selector.*

import nl.melbetor.R
import nl.melbetor.controller.OCBActivity
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.model.Material
import nl.melbetor.model.Price
import nl.alverex.wemalibrary.globalContext

class MaterialScreen : OCBActivity() {

    private var divider: DividerItemDecoration? = null
    private var selectedMaterial: String = ""
    /**
     * Materials currently shown in the list. It starts as the full stored list and is replaced on
     * each search keystroke.
     */
    private var filteredMaterials: MutableList<Material> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_material_selector)
        // Must run before setupList, which hands this list to the first adapter. toMutableList
        // gives the screen its own list rather than the stored one.
        filteredMaterials = DataStorage.materials.toMutableList()
        setupCollapsibleToolbar()
        setupList()
        setupSearchBar()
    }

    private fun setupCollapsibleToolbar() {
        toolbar_layout.setCollapsedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        toolbar_layout.setExpandedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        setupToolbar(selector_toolbar)
        showBackButton()
    }

    private fun setupSearchBar() {
        search_field.labelView.visibility = View.GONE
        search_field.actualField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Both sides are upper-cased, so typing "ab" matches a description "Cable" because
            // "CABLE" contains "AB". Clearing the field restores every stored material.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Case-insensitive match on description or article number
                filteredMaterials = if (s.toString().isNotEmpty()) {
                    DataStorage.materials.filter {
                        (it.description.string.toUpperCase().contains(s.toString().toUpperCase())) ||
                                (it.article_number.string.toUpperCase().contains(s.toString().toUpperCase()))

                    }.toMutableList()
                } else {
                    DataStorage.materials
                }

                // A new adapter is installed on every keystroke instead of updating the existing
                // one.
                material_list.adapter = MaterialSelectorAdapter(filteredMaterials)
            }

        })
    }

    /**
     * Builds the result for the caller. selectedPosition is echoed unchanged from the launching
     * intent, or 0 if it is absent. The whole Price travels as a Gson JSON string, and finish()
     * closes the screen right after the result is set.
     */
    private fun selectMaterial(selectedItem: String, price: Price, name: String) {
        val returnIntent = Intent()
        returnIntent.putExtra("selectedMaterial", selectedItem)
        returnIntent.putExtra("selectedPosition", intent.getIntExtra("selectedPosition", 0))
        returnIntent.putExtra("typeDisplay", price.type_display)
        returnIntent.putExtra("price", Gson().toJson(price))
        returnIntent.putExtra("materialName", name)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    private fun setupList() {
        // With no stored materials only the message is shown, and the list gets neither a layout
        // manager nor an adapter here.
        if (DataStorage.materials.isEmpty()) {
            material_list_message.visibility = View.VISIBLE
        } else {
            material_list_message.visibility = View.GONE
            material_list.layoutManager = LinearLayoutManager(this@MaterialScreen)
            material_list.adapter = MaterialSelectorAdapter(filteredMaterials)
        }
    }

    /**
     * Binds Material rows from the list it is given, so each new search result needs a new
     * adapter.
     */
    inner class MaterialSelectorAdapter(var materials: MutableList<Material>) : RecyclerView.Adapter<MaterialSelectorAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View = LayoutInflater.from(globalContext).inflate(R.layout.material_selector_item, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            var material = materials[position]
            // The listener is set on every bind because holders are recycled. It reads this row's
            // price data when tapped and passes it to selectMaterial.
            holder.itemView.setOnClickListener {
                selectMaterial(material._id, material.price.getData(Price::class.java), material.description.string)
            }
            holder.itemName.text = material.description.string
            // Visibility is set in both branches so a recycled row never keeps the article number
            // state of the row it showed before.
            if (material.article_number.string.isNotEmpty()) {
                holder.itemCode.text = material.article_number.string
                holder.itemCode.visibility = View.VISIBLE
            } else {
                holder.itemCode.text = material.article_number.string
                holder.itemCode.visibility = View.GONE
            }
            // Shows the check mark only for the row whose id equals selectedMaterial.
            if (selectedMaterial == material._id) {
                holder.itemSelected.visibility = View.VISIBLE
            } else {
                holder.itemSelected.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int {
            return materials.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemName: TextView = itemView.findViewById(R.id.item_name)
            val itemCode: TextView = itemView.findViewById(R.id.item_code)
            val itemSelected: ImageView = itemView.findViewById(R.id.item_selected)
        }
    }

}
