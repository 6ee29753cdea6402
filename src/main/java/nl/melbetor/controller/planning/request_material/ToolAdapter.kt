/*
 * Shows a list of work order tools as editable rows and writes each edit straight back into the
 * WorkOrderTool objects in codeList. getItemViewType picks a plain row or a row with length and
 * width fields, and onBindViewHolder fills either one. It also attaches TextWatchers that parse
 * the typed amount, length and width on every keystroke. Each watcher is stored as a view tag so a
 * later bind can remove it first. A row that has a tool offers deletion after confirmation, and a
 * row without one opens ToolActivity to pick a tool.
 */
package nl.melbetor.controller.planning.request_material

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.material_info_specification_item.view.*

import nl.melbetor.R
import nl.melbetor.controller.MainActivity
import nl.melbetor.model.WorkOrderTool
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.INFO
import nl.alverex.wemalibrary.fragmentContext
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.showSnackbar

/**
 * requestCode is passed to startActivityForResult when a tool is picked, so the receiver of the
 * result must check for the same value, 300 by default. disableClicks true makes every row
 * read-only: fields take no focus and the tool button neither deletes nor picks.
 */
class ToolAdapter(
    var codeList: MutableList<WorkOrderTool>,
    var requestCode : Int = 300,
    var disableClicks: Boolean
) : RecyclerView.Adapter<ToolAdapter.ViewHolder>() {

    /**
     * These two values are the view types returned by getItemViewType and tested in
     * onCreateViewHolder and onBindViewHolder.
     */
    var DEFAULT_VIEW = 0
    var SPECIFICATION_VIEW = 1


    // onCreateViewHolder is called when a ViewHolder is needed and the layout needs
    // to be inflated from XML
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Both layouts share one ViewHolder class. Every row binds amount, code_btn and type, so
        // both layouts must contain those views. Only the specification layout is used for length,
        // width_input and their labels.
        return if(viewType == DEFAULT_VIEW) {
            ViewHolder(globalContext.layoutInflater.inflate(R.layout.material_info_item, parent, false))
        } else {
            ViewHolder(globalContext.layoutInflater.inflate(R.layout.material_info_specification_item, parent, false))
        }
    }

    // onBindViewHolder binds an Adapter's ViewHolder to the data at the specified position.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A recycled row drops the watcher of its earlier bind, so one watcher edits the field.
        (holder.itemView.amount.getTag(R.id.amount) as? TextWatcher)?.let { holder.itemView.amount.removeTextChangedListener(it) }

        // Without focus the amount cannot be typed into, so read-only rows keep the stored value.
        if (disableClicks) {
            holder.itemView.amount.setFocusable(false)
        }

        holder.itemView.code_btn.setText(codeList[position].display_value)

        // An amount of zero or less leaves the field empty rather than showing "0.0".
        if (codeList[holder.adapterPosition].amount > 0)
            holder.itemView.amount.setText(codeList[holder.adapterPosition].amount.toString())
        else
            holder.itemView.amount.setText("")

        holder.itemView.type.setText(codeList[holder.adapterPosition].display_type)

        // The watcher is added only after setText above, so filling the field during bind does not
        // write back into the model. A comma is read as a decimal point, so "2,5" stores 2.5. On a
        // parse failure the last character is dropped, and that setText calls this watcher again
        // with the shorter text: "12a" becomes "12" and stores 12.0. Clearing the field stores
        // 0.0.
        holder.itemView.amount.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    codeList[holder.adapterPosition].amount = s.toString().replace(",",".").toDouble()
                }catch (e: Exception) {
                    if (holder.itemView.amount.text.length > 0) {
                        showSnackbar("Voer een correct getal in", INFO)
                        holder.itemView.amount.setText(holder.itemView.amount.text.toString().substring(0, holder.itemView.amount.text.toString().length-1))
                        holder.itemView.amount.setSelection(holder.itemView.amount.text.toString().length)
                    } else {
                        codeList[holder.adapterPosition].amount = 0.0
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }

        }.also { holder.itemView.amount.setTag(R.id.amount, it) })

        if (disableClicks) {
            holder.itemView.code_btn.setFocusable(false)
            holder.itemView.code_btn.setClickable(false)
        }

        // A row with a tool shows a delete icon at its end. A row whose tool is the empty string
        // acts as a picker instead.
        if (codeList[position].tool != "") {
            if (!disableClicks) {
                holder.itemView.code_btn.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_delete, 0)
                holder.itemView.code_btn.setOnClickListener{
                    // The removal runs only after the user confirms the dialog. If the last row is
                    // removed, a new blank WorkOrderTool is added so the list keeps one row.
                    // notifyDataSetChanged then rebinds every row, which keeps the later positions
                    // current.
                    DialogHelper.showAlertDialog("Wil je dit item verwijderen?", {
                            _, _ ->
                        codeList.removeAt(holder.adapterPosition)

                        if (codeList.size == 0)
                            codeList.add(WorkOrderTool())

                        notifyDataSetChanged()
                    }, null)
                }
            }
        } else {
            if (!disableClicks) {
                // The icon is cleared because a recycled row may still show the delete icon from
                // an earlier bind.
                holder.itemView.code_btn.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                holder.itemView.code_btn.setOnClickListener {
                    // Inside MainActivity the request is started from the fragment, so the
                    // fragment receives the result under requestCode. selectedPosition tells the
                    // result which row to fill.
                    if (globalContext is MainActivity) {
                        fragmentContext.startActivityForResult(
                            Intent(globalContext, ToolActivity::class.java).putExtra(
                                "selectedPosition",
                                holder.adapterPosition
                            ), requestCode
                        )
                    } else {
                        // Outside MainActivity, globalContext itself starts the request, so the
                        // result is delivered there under the same requestCode.
                        globalContext.startActivityForResult(
                            Intent(globalContext, ToolActivity::class.java).putExtra(
                                "selectedPosition",
                                holder.adapterPosition
                            ), requestCode
                        )
                    }
                }
            }
        }

        // Both specification watchers are removed on every specification bind. The width watcher
        // is added again only for m2a, so an m1 row recycled from an m2a row has no width
        // listener.
        if (getItemViewType(position) == SPECIFICATION_VIEW) {
            (holder.itemView.length.getTag(R.id.length) as? TextWatcher)?.let { holder.itemView.length.removeTextChangedListener(it) }
            (holder.itemView.width_input.getTag(R.id.width_input) as? TextWatcher)?.let { holder.itemView.width_input.removeTextChangedListener(it) }
            // Read-only mode keeps the specification fields from taking focus too.
            if (disableClicks) {
                holder.itemView.length.setFocusable(false)
                holder.itemView.width_input.setFocusable(false)
            }

            // An m1 item keeps one value, the length, at index 0. It is created as [0.0] when
            // missing, so the length listener's writes to index 0 have a slot. It has no width.
            if (codeList[position].price?.type == "m1") {
                if (codeList[position].specification == null || codeList[position].specification!!.isEmpty()) {
                    codeList[position].specification = mutableListOf(0.0)
                    holder.itemView.length.setText("")
                } else {
                    // A stored length of 3.0 is shown as "3.0".
                    holder.itemView.length.setText("${codeList[position].specification!![0]}")
                }
                // The width field is hidden for m1 because that type has no second value.
                holder.itemView.width_layout.visibility = View.GONE
            } else if (codeList[position].price?.type == "m2a") {
                // The labels are set here so that m2a rows state metres for both fields.
                holder.itemView.length_label.setText("Lengte (m)")
                holder.itemView.width_label.setText("Breedte (m)")
                // A missing list is created as [0.0, 0.0] so that both watchers have a slot to
                // write into.
                if (codeList[position].specification == null || codeList[position].specification!!.isEmpty()) {
                    codeList[position].specification = mutableListOf(0.0, 0.0)
                    holder.itemView.length.setText("")
                    holder.itemView.width_input.setText("")
                } else {
                    holder.itemView.length.setText("${codeList[position].specification!![0]}")
                    // A list holding only a length leaves the width blank, and the width watcher
                    // appends index 1 later.
                    if (codeList[position].specification!!.size > 1)
                        holder.itemView.width_input.setText("${codeList[position].specification!![1]}")
                    else
                        holder.itemView.width_input.setText("")
                }
                holder.itemView.width_layout.visibility = View.VISIBLE
                holder.itemView.width_input.addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        try {
                            // Width is written to index 1 with the same comma handling and
                            // trimming as the amount field. A stored list holding only a length
                            // gets that slot with the first width typed.
                            val width = s.toString().replace(",",".").toDouble()
                            if (codeList[holder.adapterPosition].specification!!.size > 1) codeList[holder.adapterPosition].specification!![1] = width else codeList[holder.adapterPosition].specification!!.add(width)
                        }catch (e: Exception) {
                            if (holder.itemView.width_input.text.length > 0) {
                                showSnackbar("Voer een correct getal in", INFO)
                                holder.itemView.width_input.setText(holder.itemView.width_input.text.toString().substring(0, holder.itemView.width_input.text.toString().length-1))
                                holder.itemView.width_input.setSelection(holder.itemView.width_input.text.toString().length)
                            } else if (codeList[holder.adapterPosition].specification!!.size > 1) {
                                codeList[holder.adapterPosition].specification!![1] = 0.0
                            }
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                    }

                }.also { holder.itemView.width_input.setTag(R.id.width_input, it) })
            }
            // This watcher serves both m1 and m2a and writes only index 0. It relies on the
            // branches above, which leave specification with at least one entry; getItemViewType
            // sends only m1 and m2a rows here.
            holder.itemView.length.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    try {
                        codeList[holder.adapterPosition].specification!![0] = s.toString().replace(",",".").toDouble()
                    }catch (e: Exception) {
                        if (holder.itemView.length.text.length > 0) {
                            showSnackbar("Voer een correct getal in", INFO)
                            holder.itemView.length.setText(holder.itemView.length.text.toString().substring(0, holder.itemView.length.text.toString().length-1))
                            holder.itemView.length.setSelection(holder.itemView.length.text.toString().length)
                        } else {
                            codeList[holder.adapterPosition].specification!![0] = 0.0
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                }

            }.also { holder.itemView.length.setTag(R.id.length, it) })

        }

    }

    override fun getItemViewType(position: Int): Int {
        // A row gets the specification layout only when price is present, its specification flag
        // is set and its type is m1 or m2a. For example, price type "m2a" with specification true
        // gives SPECIFICATION_VIEW. A null price, a false flag or another type such as "st" falls
        // back to DEFAULT_VIEW.
        if (codeList[position].price != null && codeList[position].price!!.specification && codeList[position].price!!.type != "m1" && codeList[position].price!!.type != "m2a") {
            return DEFAULT_VIEW
        } else if (codeList[position].price != null && codeList[position].price!!.specification && (codeList[position].price!!.type == "m1" || codeList[position].price!!.type == "m2a"))  {
            return SPECIFICATION_VIEW
        } else {
            return DEFAULT_VIEW
        }
    }

    /**
     * The holder keeps no view fields of its own, so bind code reaches views through itemView.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }


    // Return the total count of items
    override fun getItemCount(): Int {
        // The count includes the blank row added when the last item is deleted.
        return codeList.size
    }



}
