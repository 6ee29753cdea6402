/*
 * Shows the stored materials as a searchable list, marks the one whose id the caller passed in,
 * and returns the tapped material as an activity result. onCreate reads the current id first, then
 * sets up the toolbar, which also points filteredMaterials at the stored list. It then builds the
 * list and attaches the search listener. Each keystroke filters the stored materials and installs
 * a new adapter. A tap sends back the material id, its price display type, and the row_index and
 * view_identifier values the caller supplied, then closes the screen.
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

import kotlinx.android.synthetic.main.activity_material_selector.*

import nl.melbetor.R
import nl.melbetor.controller.OCBActivity
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.model.Material
import nl.melbetor.model.Price
import nl.alverex.wemalibrary.globalContext

class MaterialSelectorActivity : OCBActivity() {

    private var divider: DividerItemDecoration? = null
    /**
     * Id of the material to mark with a check mark. It is filled from the launching intent before
     * the first bind.
     */
    private var selectedMaterial: String = ""
    private var filteredMaterials: MutableList<Material> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_material_selector)
        // Must come before setupList so the rows bound first already see the caller's selection.
        storeIntentData()
        setupCollapsibleToolbar()
        setupList()
        setupSearchBar()

    }

    private fun setupCollapsibleToolbar() {
        toolbar_layout.setCollapsedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        toolbar_layout.setExpandedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        // Sets the list the first adapter will show. setupList runs after this, so moving this
        // line below it would leave the list starting empty. No copy is made: the field refers to
        // DataStorage.materials itself.
        filteredMaterials = DataStorage.materials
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

            // Typing "12" keeps a material with article number "A-120" even if its description has
            // no digits. Empty text brings back all stored materials.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Case-insensitive match on description or article number
                filteredMaterials = if (s.toString().isNotEmpty()){
                    DataStorage.materials.filter {
                        (it.description.string.toUpperCase().contains(s.toString().toUpperCase())) ||
                        (it.article_number.string.toUpperCase().contains(s.toString().toUpperCase()))

                    }.toMutableList()
                } else {
                    DataStorage.materials
                }

                // Replaces the adapter outright on each keystroke rather than notifying the old
                // one.
                material_list.adapter = MaterialSelectorAdapter(filteredMaterials)
            }

        })
    }

    /**
     * Records the chosen id, then returns it with its display type. row_index and view_identifier
     * are copied unchanged from the launching intent, each defaulting to 0 when missing.
     */
    private fun selectMaterial(selectedMaterial: String, typeDisplay: String) {
        this.selectedMaterial = selectedMaterial
        val returnIntent = Intent()
        returnIntent.putExtra("selected_item", this.selectedMaterial)
        returnIntent.putExtra("type_display", typeDisplay)
        returnIntent.putExtra("row_index", intent.getIntExtra("row_index", 0))
        returnIntent.putExtra("view_identifier", intent.getIntExtra("view_identifier", 0))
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
            material_list.layoutManager = LinearLayoutManager(this@MaterialSelectorActivity)
            material_list.adapter = MaterialSelectorAdapter(filteredMaterials)
        }
    }

    /**
     * Requires the caller to supply a selected_item string extra. If it is missing, !! throws a
     * NullPointerException and the activity fails during onCreate.
     */
    private fun storeIntentData() {
        selectedMaterial = intent.getStringExtra("selected_item")!!
    }

    inner class MaterialSelectorAdapter(var materials: MutableList<Material>) : RecyclerView.Adapter<MaterialSelectorAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View = LayoutInflater.from(globalContext).inflate(R.layout.material_selector_item, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            var material = materials[position]
            // Only the price's type_display reaches the result. The listener is reassigned on each
            // bind because holders are recycled.
            holder.itemView.setOnClickListener {
                selectMaterial(material._id, material.price.getData(Price::class.java).type_display)
            }
            holder.itemName.text = material.description.string
            // Visibility is set in both branches so a recycled row never keeps the article number
            // state of its previous row.
            if (material.article_number.string.isNotEmpty()) {
                holder.itemCode.text = material.article_number.string
                holder.itemCode.visibility = View.VISIBLE
            } else {
                holder.itemCode.text = material.article_number.string
                holder.itemCode.visibility = View.GONE
            }
            // The check mark appears only on the row whose id equals the id read from the
            // launching intent.
            if (selectedMaterial == material._id) {
                holder.itemSelected.visibility = View.VISIBLE
            } else {
                holder.itemSelected.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int {
            return materials.size
        }

        /**
         * Looks up the three row views once per holder so binding does not repeat findViewById.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemName: TextView = itemView.findViewById(R.id.item_name)
            val itemCode: TextView = itemView.findViewById(R.id.item_code)
            val itemSelected: ImageView = itemView.findViewById(R.id.item_selected)
        }
    }
}
