/*
 * Binds each WorkOrderMaterial in codeList to a row with a code field, a type label and an
 * editable amount, and writes amount edits straight back into the shared list. A row whose
 * material is set shows a delete icon that asks for confirmation before removing the item. A row
 * without a material opens MaterialScreen for a result and passes the row's position, using
 * requestCode. When disableClicks is set, the amount and code fields are made unfocusable and
 * neither the delete nor the picker handler is attached.
 */
package nl.melbetor.controller.hourregistration

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nl.melbetor.R
import nl.melbetor.controller.MainActivity
import nl.melbetor.controller.hourregistration.material.MaterialScreen
import nl.melbetor.model.WorkOrderMaterial
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.fragmentContext
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.INFO
import nl.alverex.wemalibrary.showSnackbar

/**
 * Lists materials with editable amounts, editing codeList in place; requestCode is the request code
 * for the material picker.
 */
class _MaterialAdapter(
    var codeList: MutableList<WorkOrderMaterial>,
    var requestCode: Int = 300,
    var disableClicks: Boolean
) : RecyclerView.Adapter<_MaterialAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The view is inflated with parent but not attached (false), because RecyclerView attaches
        // rows itself.
        val view = globalContext.layoutInflater.inflate(R.layout.material_info_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The watcher an earlier bind of this row added goes before the field is filled again.
        (holder.itemView.findViewById<EditText>(R.id.amount).getTag(R.id.amount) as? TextWatcher)?.let {
            holder.itemView.findViewById<EditText>(R.id.amount).removeTextChangedListener(it)
        }
        // This only switches focus off and never back on, so a recycled row keeps its earlier
        // focus setting when disableClicks is false.
        if(disableClicks) {
            holder.itemView.findViewById<EditText>(R.id.amount).isFocusable = false
        }
        holder.itemView.findViewById<EditText>(R.id.code_btn).setText(codeList[position].display_value)
        // The amount is shown through Double.toString, so a stored 2.0 appears as "2.0".
        holder.itemView.findViewById<EditText>(R.id.amount).setText(codeList[holder.adapterPosition].amount.toString())
        holder.itemView.findViewById<TextView>(R.id.type).text = codeList[holder.adapterPosition].display_type
        // One watcher per row: it is kept in the field's tag so the next bind can remove it. It
        // writes through holder.adapterPosition, so it hits the row's current item.
        holder.itemView.findViewById<EditText>(R.id.amount).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    // A comma is taken as the decimal mark, so "1,5" is stored as 1.5.
                    codeList[holder.adapterPosition].amount = s.toString().replace(",", ".").toDouble()
                }
                catch(e: Exception) {
                    // If parsing fails on non-empty text, the last character is dropped. Because
                    // the watcher is still attached, setText runs onTextChanged again. For
                    // example, "1.5a" fails, becomes "1.5", and is then stored as 1.5. The cursor
                    // is moved back to the end of the field.
                    if(holder.itemView.findViewById<EditText>(R.id.amount).text.isNotEmpty()) {
                        showSnackbar("Voer een correct nummer in", type = INFO)
                        holder.itemView.findViewById<EditText>(R.id.amount).setText(holder.itemView.findViewById<EditText>(R.id.amount).text.toString().substring(0, holder.itemView.findViewById<EditText>(R.id.amount).text.toString().length - 1))
                        holder.itemView.findViewById<EditText>(R.id.amount).setSelection(holder.itemView.findViewById<EditText>(R.id.amount).text.toString().length)
                    } else {
                        // An empty field is stored as an amount of 0.0.
                        codeList[holder.adapterPosition].amount = 0.0
                    }
                }
            }

            override fun afterTextChanged(p0: Editable?) {

            }
        }.also { holder.itemView.findViewById<EditText>(R.id.amount).setTag(R.id.amount, it) })

        if(disableClicks)
        {
            holder.itemView.findViewById<EditText>(R.id.code_btn).isFocusable = false
            holder.itemView.findViewById<EditText>(R.id.code_btn).isClickable = false
        }

        // A non-empty material means the row already holds a chosen item, so tapping it offers
        // deletion instead of the picker.
        if(codeList[position].material != "") {
            if (!disableClicks) {
                holder.itemView.findViewById<EditText>(R.id.code_btn).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.ic_delete, 0)
                holder.itemView.findViewById<EditText>(R.id.code_btn).setOnClickListener {
                    DialogHelper.showAlertDialog("Wil je dit item verwijderen?", { dialog, i ->
                        codeList.removeAt(holder.adapterPosition)
                        // At least one placeholder row is kept. Deleting the last item leaves an
                        // empty WorkOrderMaterial that opens the picker when tapped.
                        if (codeList.size == 0) {
                            codeList.add(WorkOrderMaterial())
                        }

                        // Positions shift after a removal, so every row is rebound; this also
                        // reattaches each row's watcher to its new position.
                        notifyDataSetChanged()
                    }, null)
                }
            }
        } else {
            if (!disableClicks) {
                // The icon is cleared because a recycled row may still show the delete icon from
                // an earlier bind.
                holder.itemView.findViewById<EditText>(R.id.code_btn)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                holder.itemView.findViewById<EditText>(R.id.code_btn)
                    .setOnClickListener {
                        // When hosted in MainActivity, the picker is started from the fragment so
                        // its onActivityResult gets requestCode; otherwise the activity starts it.
                        if (globalContext is MainActivity) {
                            fragmentContext.startActivityForResult(
                                Intent(
                                    globalContext,
                                    MaterialScreen::class.java
                                ).putExtra("selectedPosition", holder.adapterPosition), requestCode
                            )
                        } else {
                            globalContext.startActivityForResult(
                                Intent(
                                    globalContext,
                                    MaterialScreen::class.java
                                ).putExtra("selectedPosition", holder.adapterPosition), requestCode
                            )
                        }
                    }
            }
        }
    }

    override fun getItemCount(): Int {
        // The count always reads the live list, so edits made by this adapter or its owner are
        // reflected after a notify.
        return codeList.count()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }
}
