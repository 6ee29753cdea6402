/*
 * Lets the user tick tools from DataStorage.tools and returns the ticked ids to the screen that
 * started it. onCreate reads the starting picks from the intent, then builds the list and the
 * search box. Rows, the search and the toggle methods all share selectedTools, a list of tool ids,
 * so a pick stays marked while the filter changes. The done item returns the ids with the caller's
 * row and view values, and the back arrow cancels.
 */
package nl.melbetor.controller.hourregistration.tool

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.CollapsingToolbarLayout

import java.util.Locale

import nl.melbetor.R
import nl.melbetor.controller.OCBActivity
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.model.Tool
import nl.melbetor.view.FormField
import nl.alverex.wemalibrary.globalContext

class ToolScreen: OCBActivity() {
    /**
     * Ids of the ticked tools. A row shows its checkbox when its tool's _id is in this list.
     */
    var selectedTools: MutableList<String> = mutableListOf()
    /**
     * All of DataStorage.tools while the search box is empty, otherwise only the matching tools.
     */
    var filteredResults: List<Tool> = listOf()

    private fun setupCollapsibleToolbar() {
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).apply {
            setCollapsedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
            setExpandedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        }

        val toolbar = findViewById<Toolbar>(R.id.selector_toolbar)
        setupToolbar(toolbar)
        showBackButton()

        // The launching intent must carry a string array list under "selectedItems", or the !!
        // throws before the screen opens. toMutableList makes a new list that the toggles can
        // change.
        selectedTools = intent.getStringArrayListExtra("selectedItems")!!.toMutableList()
        // This must be set before setupList, which builds the first adapter from it.
        filteredResults = DataStorage.tools
    }

    private fun setupSearchBar() {
        findViewById<FormField>(R.id.search_field).labelView.visibility = View.GONE
        findViewById<FormField>(R.id.search_field).actualField.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun afterTextChanged(p0: Editable?) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The match ignores case and looks for the text anywhere in the description: "ham"
                // becomes "HAM", which is found in "HAMER". Clearing the box brings back the full
                // list.
                filteredResults = if (s.toString().isNotEmpty()) {
                    DataStorage.tools.filter {
                        it.description.string.uppercase(Locale.getDefault())
                            .contains(s.toString().uppercase(Locale.getDefault()))
                    }.toMutableList()
                } else {
                    DataStorage.tools
                }

                // A new adapter is built on each keystroke. It reads selectedTools directly, so
                // earlier picks stay ticked in the filtered view.
                findViewById<RecyclerView>(R.id.tool_list).adapter =
                    ToolSelectorAdapter(filteredResults)
            }
        })
    }

    private fun setupList() {
        // With no tools, only the message is shown, and the list gets no layout manager or
        // adapter.
        if (DataStorage.tools.isEmpty()) {
            findViewById<View>(R.id.tool_list_message).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.tool_list_message).visibility = View.GONE
            findViewById<RecyclerView>(R.id.tool_list).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.tool_list).adapter =
                ToolSelectorAdapter(filteredResults)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool_selector)

        setupCollapsibleToolbar()
        setupList()
        setupSearchBar()
    }

    private fun selectTool(itemId: String) {
        // This is only called for an id not yet in the list, so clicking never adds a duplicate.
        // Rebinding all rows updates the checkboxes.
        selectedTools.add(itemId)
        findViewById<RecyclerView>(R.id.tool_list).adapter!!.notifyDataSetChanged()
    }

    private fun deselectTool(itemId: String) {
        selectedTools.remove(itemId)
        findViewById<RecyclerView>(R.id.tool_list).adapter!!.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.item_selector_toolbar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                setResult(RESULT_CANCELED)
                finish()
                true
            }
            R.id.item_select_done -> {
                val resultIntent = Intent()
                // The ids go back under "selected_items", not the "selectedItems" key they came in
                // under. The cast works because toMutableList builds an ArrayList.
                resultIntent.putStringArrayListExtra(
                    "selected_items",
                    selectedTools as ArrayList<String>
                )
                // Sends the caller's row_index and view_identifier back unchanged. Either one
                // becomes 0 if it was not sent.
                resultIntent.putExtra("row_index", intent.getIntExtra("row_index", 0))
                resultIntent.putExtra("view_identifier", intent.getIntExtra("view_identifier", 0))

                setResult(RESULT_OK, resultIntent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    inner class ToolSelectorAdapter(var tools: List<Tool>)
        : RecyclerView.Adapter<ToolSelectorAdapter.ViewHolder>() {
        var filteredTools: List<Tool> = tools

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(globalContext)
                .inflate(R.layout.tool_selector_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = filteredTools[position]

            holder.itemName.text = item.description.string

            // The checkbox is set from selectedTools on every bind and not stored per row, so a
            // reused view shows the right mark for its new tool.
            if (selectedTools.contains(item._id)) {
                holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.GONE
            }

            // The listener keeps the tool bound here. Toggling goes through the activity's select
            // and deselect methods, which notify the adapter and rebind the rows.
            holder.itemView.setOnClickListener {
                if (selectedTools.contains(item._id)) {
                    deselectTool(item._id)
                } else {
                    selectTool(item._id)
                }
            }
        }

        override fun getItemCount(): Int {
            return filteredTools.size
        }

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val itemName: TextView = itemView.findViewById(R.id.item_name)
        }
    }
}
