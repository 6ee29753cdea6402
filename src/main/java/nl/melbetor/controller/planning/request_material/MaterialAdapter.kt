/*
 * Shows a work order's materials in a RecyclerView and keeps codeList in step with what the user
 * types. getItemViewType picks a plain or a specification row for each item, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder then fills the fields and
 * attaches text watchers that parse each edit and write it back into the same WorkOrderMaterial.
 * Each watcher is stored as a view tag under its field's id, so every bind removes the previous
 * one before setting text. Filled rows offer deletion after a confirm dialog, empty rows open
 * MaterialScreen with their position, and disableClicks stops the row's fields from taking focus
 * or clicks.
 */
package nl.melbetor.controller.planning.request_material

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import nl.melbetor.R
import nl.melbetor.controller.MainActivity
import nl.melbetor.controller.hourregistration.material.MaterialScreen
import nl.melbetor.model.WorkOrderMaterial
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.INFO
import nl.alverex.wemalibrary.fragmentContext
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.showSnackbar

/**
 * Lists the materials of a work order, one row per WorkOrderMaterial. Edits in the rows are
 * written straight back into codeList. requestCode is the request code used when a row opens
 * MaterialScreen.
 */
class MaterialAdapter(
        var codeList: MutableList<WorkOrderMaterial>, var requestCode: Int = 300, var disableClicks: Boolean) : RecyclerView.Adapter<MaterialAdapter.ViewHolder>() {

    /**
     * View types returned by getItemViewType; onCreateViewHolder picks the layout from them.
     */
    var DEFAULT_VIEW: Int = 0
    var SPECIFICATION_VIEW: Int = 1

    // Only "m1" and "m2a" priced items with a specification use the specification layout
    override fun getItemViewType(position: Int): Int {
        // For example, a price with specification true and type "m2a" returns SPECIFICATION_VIEW,
        // while the same price with type "st" returns DEFAULT_VIEW from this first branch. A null
        // price, or a specification that is not true, falls through to the last DEFAULT_VIEW.
        return if(codeList[position].price !=null && codeList[position].price!!.specification == true && codeList[position].price!!.type != "m1" && codeList[position].price!!.type != "m2a") {
            DEFAULT_VIEW
        }else if (codeList[position].price !=null && codeList[position].price!!.specification == true) {
            SPECIFICATION_VIEW
        }else{
            DEFAULT_VIEW
        }
    }

    /**
     * Any viewType other than DEFAULT_VIEW gets the specification layout; onBindViewHolder reads
     * its length and width fields only for SPECIFICATION_VIEW rows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if(viewType == DEFAULT_VIEW) {
            ViewHolder(globalContext.layoutInflater.inflate(R.layout.material_info_item, parent, false))
        }else {
            ViewHolder(globalContext.layoutInflater.inflate(R.layout.material_info_specification_item, parent, false))
        }
    }

    /**
     * Views are looked up with findViewById on every bind, because ViewHolder keeps no references.
     * Text is set before the new watchers are attached, so filling a recycled row does not write
     * its values back into codeList.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A recycled row drops the watcher of its earlier bind, so one watcher edits the field.
        (holder.itemView.findViewById<EditText>(R.id.amount).getTag(R.id.amount) as? TextWatcher)?.let { holder.itemView.findViewById<EditText>(R.id.amount).removeTextChangedListener(it) }

        // Read-only rows keep the amount from taking focus, so it cannot be typed into, though its
        // watcher is still attached below.
        if(disableClicks){
            holder.itemView.findViewById<EditText>(R.id.amount).isFocusable=false
        }

        holder.itemView.findViewById<EditText>(R.id.code_btn).setText(codeList[position].display_value)
        // An amount of zero or less leaves the field empty, so no "0.0" is shown.
        if(codeList[holder.adapterPosition].amount > 0.0)
        holder.itemView.findViewById<EditText>(R.id.amount).setText(codeList[holder.adapterPosition].amount.toString())
        else holder.itemView.findViewById<EditText>(R.id.amount).setText("")
        holder.itemView.findViewById<TextView>(R.id.type).text = codeList[holder.adapterPosition].display_type

        // Each keystroke parses the whole field, with a comma read as a decimal point, so "2,5"
        // stores 2.5. The write goes to holder.adapterPosition rather than the bound position, so
        // it follows the item if rows shift after binding.
        holder.itemView.findViewById<EditText>(R.id.amount).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    codeList[holder.adapterPosition].amount = s.toString().replace(",", ".").toDouble()
                } catch (e: Exception) {
                    // On unparsable text the last character is cut and the cursor moved to the
                    // end. That setText fires this watcher again, so "1.2." becomes "1.2" and
                    // stores 1.2, while a lone "-" becomes "" and reaches the else branch, storing
                    // 0.
                    if (holder.itemView.findViewById<EditText>(R.id.amount).text.length > 0) {
                        showSnackbar("Voer een correct getal in", INFO)
                        holder.itemView.findViewById<EditText>(R.id.amount).setText(
                                holder.itemView.findViewById<EditText>(R.id.amount).text.toString().substring(0, holder.itemView.findViewById<EditText>(R.id.amount).text.toString().length - 1))
                        holder.itemView.findViewById<EditText>(R.id.amount).setSelection(holder.itemView.findViewById<EditText>(R.id.amount).text.toString().length)
                    } else {
                        codeList[holder.adapterPosition].amount = 0.00
                    }
                }
            }
        }.also { holder.itemView.findViewById<EditText>(R.id.amount).setTag(R.id.amount, it) })

        // Read-only rows also make the code button inert, and the icon and listener setup below is
        // skipped for them.
        if(disableClicks){
            holder.itemView.findViewById<EditText>(R.id.code_btn).isFocusable=false
            holder.itemView.findViewById<EditText>(R.id.code_btn).isClickable=false
        }
        // Rows with a chosen material show a delete icon and ask before removing the item; rows
        // whose material is empty open the material picker instead.
        if (codeList[position].material != "") {
            if(!disableClicks) {
                holder.itemView.findViewById<EditText>(R.id.code_btn)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_delete, 0)

                holder.itemView.findViewById<EditText>(R.id.code_btn).setOnClickListener { view ->
                    DialogHelper.showAlertDialog("Wil je dit item verwijderen?", { dialog, which ->
                        codeList.removeAt(holder.adapterPosition)
                        // When the last item is removed a new WorkOrderMaterial is added, so the
                        // list never ends up empty and one row is still shown.
                        if (codeList.size == 0) {
                            codeList.add(WorkOrderMaterial())
                        }
                        // Every row is rebound, because the removal shifts all later positions and
                        // their stored adapter positions.
                        notifyDataSetChanged()
                    }, null)
                }
            }
        } else {
            if(!disableClicks) {
                // Clears a delete icon that a recycled row may still carry from an earlier filled
                // item.
                holder.itemView.findViewById<EditText>(R.id.code_btn)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                holder.itemView.findViewById<EditText>(R.id.code_btn).setOnClickListener { view ->
                    if (globalContext is MainActivity) {
                        fragmentContext.startActivityForResult(Intent(globalContext, MaterialScreen::class.java).putExtra("selectedPosition", holder.adapterPosition), requestCode)
                    } else {
                        globalContext.startActivityForResult(Intent(globalContext, MaterialScreen::class.java).putExtra("selectedPosition", holder.adapterPosition), requestCode)
                    }
                }
            }
        }
        // Only specification rows have length and width fields, and their old watchers are removed
        // first for the same reason as the amount's.
        if(getItemViewType(position) == SPECIFICATION_VIEW) {
            (holder.itemView.findViewById<EditText>(R.id.length).getTag(R.id.length) as? TextWatcher)?.let { holder.itemView.findViewById<EditText>(R.id.length).removeTextChangedListener(it) }
            (holder.itemView.findViewById<EditText>(R.id.width_input).getTag(R.id.width_input) as? TextWatcher)?.let { holder.itemView.findViewById<EditText>(R.id.width_input).removeTextChangedListener(it) }
            // Read-only rows keep the specification fields from taking focus, as the amount.
            if(disableClicks){
                holder.itemView.findViewById<EditText>(R.id.length).isFocusable=false
                holder.itemView.findViewById<EditText>(R.id.width_input).isFocusable=false
            }
            // A missing or empty specification is seeded with one 0.0, so the length watcher's
            // set(0) has an index to write, while the field is left empty instead of showing 0.0.
            // The width block is hidden and m1 rows get no width watcher.
            if (codeList[position].price?.type == "m1") {
                holder.itemView.findViewById<TextView>(R.id.length_label).text = "Lengte (m)"
                if (codeList[position].specification == null || codeList[position].specification!!.isEmpty()) {
                    codeList[position].specification = mutableListOf<Double>(0.0)
                    holder.itemView.findViewById<EditText>(R.id.length).setText("")
                } else {
                holder.itemView.findViewById<EditText>(R.id.length).setText(codeList[position].specification!![0].toString())

                }
                holder.itemView.findViewById<LinearLayout>(R.id.width_layout).visibility = View.GONE
            }else if (codeList[position].price?.type == "m2a") {
                holder.itemView.findViewById<TextView>(R.id.length_label).text = "Lengte (m)"
                holder.itemView.findViewById<TextView>(R.id.width_label).text = "Breedte (m)"
                if (codeList[position].specification == null || codeList[position].specification!!.isEmpty()) {
                    // m2a rows are seeded with two zeros, length at index 0 and width at index 1.
                    codeList[position].specification = mutableListOf<Double>(0.0, 0.0)
                    holder.itemView.findViewById<EditText>(R.id.length).setText("")
                    holder.itemView.findViewById<EditText>(R.id.width_input).setText("")
                } else {
                    holder.itemView.findViewById<EditText>(R.id.length).setText(codeList[position].specification!![0].toString())
                    if (codeList[position].specification!!.size>1) {
                        holder.itemView.findViewById<EditText>(R.id.width_input).setText(codeList[position].specification!![1].toString())
                    } else {
                        holder.itemView.findViewById<EditText>(R.id.width_input).setText("")
                    }
                }
                holder.itemView.findViewById<LinearLayout>(R.id.width_layout).visibility = View.VISIBLE
                holder.itemView.findViewById<EditText>(R.id.width_input).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        try {
                            // The width always goes in index 1, which a specification holding only
                            // a length gets with the first width typed. Invalid text is trimmed back
                            // by one character, as for the amount.
                            val width = s.toString().replace(",", ".").toDouble()
                            if (codeList[holder.adapterPosition].specification!!.size>1) codeList[holder.adapterPosition].specification!!.set(1, width) else codeList[holder.adapterPosition].specification!!.add(width)
                        } catch (e: Exception) {
                            if (holder.itemView.findViewById<EditText>(R.id.width_input).text.length > 0) {
                                showSnackbar("Voer een correct getal in", INFO)
                                holder.itemView.findViewById<EditText>(R.id.width_input).setText(
                                        holder.itemView.findViewById<EditText>(R.id.width_input).text.toString().substring(0, holder.itemView.findViewById<EditText>(R.id.width_input).text.toString().length - 1))
                                holder.itemView.findViewById<EditText>(R.id.width_input).setSelection(holder.itemView.findViewById<EditText>(R.id.width_input).text.toString().length)
                            } else {
                                // Clearing the width field stores 0 for a stored width.
                                if (codeList[holder.adapterPosition].specification!!.size>1) codeList[holder.adapterPosition].specification!![1] = 0.00
                            }
                        }
                    }
                }.also { holder.itemView.findViewById<EditText>(R.id.width_input).setTag(R.id.width_input, it) })
            }
            // The length watcher is added for both m1 and m2a and always writes index 0, which the
            // seeding above ensures exists. An emptied field stores 0 there, and bad text is
            // trimmed one character at a time as for the amount.
            holder.itemView.findViewById<EditText>(R.id.length).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    try {
                        codeList[holder.adapterPosition].specification!!.set(0, s.toString().replace(",", ".").toDouble())
                    } catch (e: Exception) {
                        if (holder.itemView.findViewById<EditText>(R.id.length).text.length > 0) {
                            showSnackbar("Voer een correct getal in", INFO)
                            holder.itemView.findViewById<EditText>(R.id.length).setText(
                                    holder.itemView.findViewById<EditText>(R.id.length).text.toString().substring(0, holder.itemView.findViewById<EditText>(R.id.length).text.toString().length - 1))
                            holder.itemView.findViewById<EditText>(R.id.length).setSelection(holder.itemView.findViewById<EditText>(R.id.length).text.toString().length)
                        } else {
                            codeList[holder.adapterPosition].specification!![0] = 0.00
                        }
                    }
                }
            }.also { holder.itemView.findViewById<EditText>(R.id.length).setTag(R.id.length, it) })
        }
    }

    /**
     * The count is read straight from codeList, so changes made to the list elsewhere need a
     * notify call before the rows update.
     */
    override fun getItemCount(): Int {
        return codeList.size
    }

    /**
     * Holds only itemView, and every child view is found again on each bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
