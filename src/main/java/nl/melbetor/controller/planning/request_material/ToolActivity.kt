/*
 * Shows a searchable list of tools from DataStorage.tools and hands the tapped tool back to the
 * calling activity as a result. onCreate builds the toolbar, which also sets filteredResults to
 * the full list. It then attaches an adapter over that list, and the search field replaces the
 * adapter on every text change with a case-insensitive match on descriptions. Tapping a row puts
 * the tool's id, the caller's selectedPosition, the price and the tool name into a result intent
 * with RESULT_OK and finishes. The home button finishes with RESULT_CANCELED, and selectedTools
 * decides which rows show a checkbox.
 */
package nl.melbetor.controller.planning.request_material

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

import nl.melbetor.R
import nl.melbetor.controller.OCBActivity
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.model.Price
import nl.melbetor.model.Tool
import nl.melbetor.model.ToolObject
import nl.melbetor.view.FormField
import nl.alverex.wemalibrary.globalContext

class ToolActivity : OCBActivity() {
    /**
     * Holds tool _id values; a row whose id is in this list shows its checkbox image when bound.
     */
    var selectedTools: MutableList<String> = mutableListOf();
    /**
     * The list the current adapter was built from: either DataStorage.tools itself or a filtered
     * copy of it.
     */
    var filteredResults: MutableList<Tool> = mutableListOf()

    private fun setupCollapsibleToolbar() {
//        Setup collapsible toolbar
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setCollapsedTitleTypeface(
            ResourceHelper.getFont(R.font.bold_din));
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setExpandedTitleTypeface(
            ResourceHelper.getFont(R.font.bold_din))
        val toolbar: Toolbar = findViewById(R.id.selector_toolbar);
        setupToolbar(toolbar)
        showBackButton()
        // Runs before setupList, as ordered in onCreate, so the first adapter lists every tool.
        filteredResults = DataStorage.tools;
    }

    private fun setupSearchBar() {
        findViewById<FormField>(R.id.search_field).labelView.visibility = View.GONE;
        findViewById<FormField>(R.id.search_field).actualField.hint = "Materieel zoeken...";
        findViewById<FormField>(R.id.search_field).actualField.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isNotEmpty()) {
                    // Both sides are uppercased, so typing "zaag" matches a description
                    // "Cirkelzaag".
                    filteredResults =
                        DataStorage.tools.filter { it.description.string.uppercase().contains(
                            s.toString().uppercase()
                        ) }
                        .toMutableList()
                } else {
                    filteredResults = DataStorage.tools
                }
                // A new adapter is set on each keystroke instead of updating the old one; the
                // layout manager set in setupList stays in place.
                findViewById<RecyclerView>(R.id.tool_list).adapter =
                    ToolSelectorAdapter(filteredResults);
            }
        })
    }

    private fun setupList() {
        // With no tools stored, the message view is shown instead of filling the list.
        if (DataStorage.tools.isEmpty()) {
            findViewById<View>(R.id.tool_list_message).visibility = View.VISIBLE;
        } else {
            findViewById<View>(R.id.tool_list_message).visibility = View.GONE;
            findViewById<RecyclerView>(R.id.tool_list).layoutManager =
                LinearLayoutManager(this);
            findViewById<RecyclerView>(R.id.tool_list).adapter =
                ToolSelectorAdapter(filteredResults);
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool_selector)
        setupCollapsibleToolbar();
        setupList()
        setupSearchBar()
    }

    private fun selectTool(tool: Tool, price: Price) {
        val i = Intent()

        i.putExtra("selectedTool", tool._id)
        // Passes back the position the caller sent, or 0 if it sent none, so the caller knows
        // which entry the choice belongs to.
        i.putExtra("selectedPosition", intent.getIntExtra("selectedPosition", 0))
        i.putExtra("typeDisplay", price.type_display);
        // The whole Price is serialized with Gson so the caller can rebuild it from the extra.
        i.putExtra("price", Gson().toJson(price));
        i.putExtra("toolName", tool.description.string);
        setResult(RESULT_OK, i);
        finish();
        findViewById<RecyclerView>(R.id.tool_list).adapter!!.notifyDataSetChanged()
    }

    /**
     * Removing the id and notifying the adapter rebinds the rows, which hides that tool's
     * checkbox.
     */
    private fun deselectTool(itemId: String) {
        selectedTools.remove(itemId);
        findViewById<RecyclerView>(R.id.tool_list).adapter!!.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                setResult(RESULT_CANCELED);
                finish();
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds one ToolObject per selected id, in the order the ids sit in selectedTools.
     */
    private fun fetchToolObjects(): MutableList<ToolObject> {
        var toolObjects = mutableListOf<ToolObject>();
        selectedTools.forEach {
            toolObjects.add(ToolObject(it))
        }
        return toolObjects;
    }

    /**
     * Returns true without inflating any items, so the toolbar shows no menu entries beyond the
     * back button handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Shows the given tools in the order received; filteredTools refers to the same list passed in
     * as tools.
     */
    inner class ToolSelectorAdapter(var tools: MutableList<Tool>) :
        RecyclerView.Adapter<ToolSelectorAdapter.ViewHolder>() {
        var filteredTools: List<Tool> = emptyList()

        init {
            filteredTools = tools
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemName: TextView = itemView.findViewById(R.id.item_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(globalContext)
                .inflate(R.layout.tool_selector_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Reads the item through holder.adapterPosition rather than the position argument.
            val currentItem = filteredTools[holder.adapterPosition]
            holder.itemName.text = currentItem.description.string
            if (selectedTools.contains(currentItem._id)) {
                holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.VISIBLE;
            } else {
                holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.GONE;
            }
            holder.itemView.setOnClickListener {
                // The tool's price is turned into a Price object when the row is tapped, not when
                // it is bound.
                selectTool(currentItem, currentItem.price.getData(Price::class.java))
            }
        }

        override fun getItemCount(): Int {
            return filteredTools.size
        }
    }
}
