/*
 * Lets the user pick subcontractors and returns the choice to the calling activity. The current
 * selection arrives as a JSON array in the "selectedItems" extra and is decoded into
 * selectedSubcontractors. That list is shared with SubcontractorAdapter, which edits it in place
 * as rows are tapped. Typing in the search field rebuilds filteredResults from
 * DataStorage.subContractors and builds the list again. The done menu item writes the selection
 * back into "selectedItems" with RESULT_OK, while the home button returns RESULT_CANCELED with no
 * data.
 */
package nl.melbetor.controller.hourregistration.subcontractor

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import nl.melbetor.R
import nl.melbetor.controller.OCBActivity
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.model.SubContractor
import nl.melbetor.model.WorkOrderSubcontractor
import nl.melbetor.view.FormField
import java.util.Locale

class SubcontractorScreen : OCBActivity() {
    var filteredResults: MutableList<SubContractor> = mutableListOf()
    var selectedSubcontractors : MutableList<WorkOrderSubcontractor> = mutableListOf()

    private fun setupCollapsibleToolbar() {
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setCollapsedTitleTypeface(
            ResourceHelper.getFont(R.font.bold_din))
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setExpandedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))

        val toolbar = findViewById<Toolbar>(R.id.selector_toolbar)
        this.setupToolbar(toolbar)
        this.showBackButton()

        // Both lists are loaded here, so onCreate must call this before setupList. Otherwise the
        // adapter would be built on the empty initial lists.
        this.selectedSubcontractors = Gson().fromJson(intent.getStringExtra("selectedItems"), Array<WorkOrderSubcontractor>::class.java).toMutableList()
        this.filteredResults = DataStorage.subContractors.toMutableList()

    }

    private fun setupSearchBar() {
        findViewById<FormField>(R.id.search_field).labelView.visibility = View.GONE
        findViewById<FormField>(R.id.search_field).actualField.hint = "Onderaannemer zoeken..."
        findViewById<FormField>(R.id.search_field).actualField.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The list is cleared in place because the current adapter holds this same list
                // object. Clearing it empties the shown rows before the matches are added back.
                this@SubcontractorScreen.filteredResults.clear()

                if (s!!.isNotEmpty()) {
                    for (item in DataStorage.subContractors) {
                        // This is a case-insensitive substring match in the default locale, so
                        // "bouw" matches "Bouwbedrijf".
                        if (item.name.string.lowercase(Locale.getDefault()).contains(s.toString().lowercase(Locale.getDefault()))) {
                            this@SubcontractorScreen.filteredResults.add(item)
                        }
                        this@SubcontractorScreen.setupList()
                    }
                } else {
                    // An empty query swaps in a fresh copy of every subcontractor. setupList must
                    // then run so a new adapter receives this new list object.
                    this@SubcontractorScreen.filteredResults = DataStorage.subContractors.toMutableList()
                    this@SubcontractorScreen.setupList()
                }
                findViewById<RecyclerView>(R.id.tool_list).adapter?.notifyDataSetChanged()

            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
    }

    private fun setupList() {
        // The empty message depends on the full DataStorage list, not on filteredResults. So a
        // search with no matches shows an empty list without the message.
        if (DataStorage.subContractors.isEmpty()) {
            findViewById<View>(R.id.tool_list_message).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.tool_list_message).visibility = View.GONE
            findViewById<RecyclerView>(R.id.tool_list).layoutManager =
                LinearLayoutManager(this)
            // Each call builds a new adapter over the current filteredResults and
            // selectedSubcontractors objects. Taps survive a new search because the same selection
            // list is passed every time.
            findViewById<RecyclerView>(R.id.tool_list).adapter =
                SubcontractorAdapter(this.filteredResults, this.selectedSubcontractors)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool_selector)
        setupCollapsibleToolbar()
        setupList()
        setupSearchBar()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.item_selector_toolbar, menu)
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
                val intent = Intent()
                // Sends the list as the adapter edited it, encoded under the same extra name that
                // was read on entry.
                intent.putExtra("selectedItems", Gson().toJson(this.selectedSubcontractors))
                setResult(RESULT_OK, intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
