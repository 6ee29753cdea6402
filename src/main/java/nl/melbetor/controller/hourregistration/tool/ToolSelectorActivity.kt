/*
 * Lets the user tick tools from DataStorage.tools, filter them by description, and return the
 * ticked ids both as a plain list and as JSON. selectedTools, a list of tool ids, is shared by row
 * binding, the toggle methods, saved state and the result, so a pick survives both filtering and
 * recreation of the screen. onCreate loads the starting picks from the intent, lets saved state
 * replace them, and then builds the list and the search box. The done item returns the picks with
 * the caller's row and view values, and the back arrow cancels.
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
import com.google.gson.Gson

import java.util.Locale

import nl.melbetor.R
import nl.melbetor.controller.OCBActivity
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.model.Tool
import nl.melbetor.model.ToolObject
import nl.melbetor.view.FormField
import nl.alverex.wemalibrary.globalContext

class ToolSelectorActivity : OCBActivity() {
    /**
     * Ids of the ticked tools. It is read on every row bind and written by the toggles, the intent
     * and saved state.
     */
    var selectedTools: MutableList<String> = mutableListOf()
    var filteredResults: List<Tool> = listOf()

    private fun setupCollapsibleToolbar() {
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).apply {
            setCollapsedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
            setExpandedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        }

        val toolbar = findViewById<Toolbar>(R.id.selector_toolbar)
        setupToolbar(toolbar)
        showBackButton()

        // The launching intent must hold a string array list under "selectedItems", or the !!
        // throws. The new mutable list can be changed by the toggles.
        selectedTools = intent.getStringArrayListExtra("selectedItems")!!.toMutableList()
        // setupList builds its first adapter from this, so it must be set here first.
        filteredResults = DataStorage.tools
    }

    private fun setupSearchBar() {
        findViewById<FormField>(R.id.search_field).labelView.visibility = View.GONE
        findViewById<FormField>(R.id.search_field).actualField.hint = "Materieel zoeken..."
        findViewById<FormField>(R.id.search_field).actualField.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun afterTextChanged(p0: Editable?) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This is a case-blind substring test on the description: typing "ham" matches
                // "Hamer" because both are uppercased first. An empty box shows every tool again.
                filteredResults = if (s.toString().isNotEmpty()) {
                    DataStorage.tools.filter {
                        it.description.string.uppercase(Locale.getDefault())
                            .contains(s.toString().uppercase(Locale.getDefault()))
                    }.toMutableList()
                } else {
                    DataStorage.tools
                }

                // Each keystroke swaps in a new adapter over the filtered list. Ticks come from
                // selectedTools and not from the adapter, so they carry across searches.
                findViewById<RecyclerView>(R.id.tool_list).adapter =
                    ToolSelectorAdapter(filteredResults)
            }
        })
    }

    private fun setupList() {
        // When there are no tools, only the message is shown and the list is left without a layout
        // manager or adapter.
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

        // setupCollapsibleToolbar must run first: it fills the state that setupList and the search
        // read. A recreated screen then takes back the picks made on it.
        setupCollapsibleToolbar()
        // The saved list replaces the intent's list outright, so it is also what the done item
        // returns.
        savedInstanceState?.getStringArrayList("selectedItems")?.let { selectedTools = it }
        setupList()
        setupSearchBar()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Copies the picks into a fresh ArrayList under the same key that onCreate reads back.
        outState.putStringArrayList("selectedItems", ArrayList(selectedTools))
    }

    private fun selectTool(itemId: String) {
        selectedTools.add(itemId)
        // Clicks call this only when the id is absent, so the list gets no duplicates this way.
        // notifyDataSetChanged rebinds every row so the checkboxes match.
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
                resultIntent.putStringArrayListExtra(
                    "selected_items",
                    selectedTools as ArrayList<String>
                )
                // The same ids are also sent as JSON: one ToolObject per id, in the order they
                // were picked. No picks gives "[]".
                resultIntent.putExtra("tool_objects", Gson().toJson(fetchToolObjects()))
                // The caller's row_index and view_identifier are sent back unchanged and default
                // to 0 when missing.
                resultIntent.putExtra("row_index", intent.getIntExtra("row_index", 0))
                resultIntent.putExtra("view_identifier", intent.getIntExtra("view_identifier", 0))

                setResult(RESULT_OK, resultIntent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun fetchToolObjects(): List<ToolObject> {
        // The list is built fresh on each call from the current selectedTools.
        val toolList = mutableListOf<ToolObject>()

        selectedTools.forEach {
            toolList.add(ToolObject(it))
        }

        return toolList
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
            // adapterPosition is the holder's current place in this adapter. It indexes
            // filteredTools, which is the list the adapter was built with.
            val item = filteredTools[holder.adapterPosition]

            holder.itemName.text = item.description.string

            // The mark is set again on every bind, so a reused row view never keeps the previous
            // tool's tick.
            if (selectedTools.contains(item._id)) {
                holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.GONE
            }

            // The click toggles the tool captured at bind time through the activity's select and
            // deselect methods, which refresh the whole list.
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
