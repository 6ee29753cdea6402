/*
 * Lists the stored extra-hour work orders, narrows the list as the user types in the search field,
 * and returns the chosen order to the calling activity. onCreate sets up the toolbar, copies the
 * full list from DataStorage into filteredResults, builds the list and attaches a watcher to the
 * search field. Each text change recomputes filteredResults and rebuilds the list through
 * setupList. WorkOrderSelectAdapter receives this activity as well as the list, and
 * selectWorkOrder ends the screen with the chosen order as JSON.
 */
package nl.melbetor.controller.hourregistration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import nl.melbetor.R
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.model.WorkOrderForExtraHours
import nl.melbetor.view.FormField
import nl.alverex.wemalibrary.ApplicationActivity
import nl.alverex.wemalibrary.globalContext

class WorkOrderSelectScreen : ApplicationActivity() {

    /**
     * The rows currently shown. Each search change replaces this reference with a new list; the
     * list in DataStorage is never edited.
     */
    var filteredResults : List<WorkOrderForExtraHours> = listOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tool_selector)

        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setCollapsedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setExpandedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        val toolbar = findViewById<Toolbar>(R.id.selector_toolbar)
        setupToolbar(toolbar)

        showBackButton()
        filteredResults = DataStorage.extraHourWorkOrders
        setupList()
        findViewById<View>(R.id.tool_list_message).visibility = View.GONE

        findViewById<FormField>(R.id.search_field).actualField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Any non-empty text keeps an order when any of seven text fields contains it,
            // ignoring case. For example, "ams" keeps an order whose place is "Amsterdam".
            // Clearing the field restores the full list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().length > 0) {
                    filteredResults = DataStorage.extraHourWorkOrders.filter {
                        it.code.string.lowercase().contains(s.toString().lowercase()) ||
                                it.project.customer.name.string.lowercase().contains(s.toString().lowercase()) ||
                                it.address.string.lowercase().contains(s.toString().lowercase()) ||
                                it.place.string.lowercase().contains(s.toString().lowercase()) ||
                                (it.project.project_number_intern.string.lowercase().contains(s.toString().lowercase())) ||
                                it.project.customer.code.string.lowercase().contains(s.toString().lowercase()) ||
                                it.description.string.lowercase().contains(s.toString().lowercase())
                    }
                }
                else {
                    filteredResults = DataStorage.extraHourWorkOrders
                }
                // Runs on every keystroke, so each change rebuilds the list from the new
                // filteredResults.
                setupList()
            }

            override fun afterTextChanged(p0: Editable?) {

            }
        })

    }

    private fun setupList()
    {
        findViewById<RecyclerView>(R.id.tool_list).layoutManager = LinearLayoutManager(globalContext)
        // A fresh adapter is made on each call, so the rows always reflect the current
        // filteredResults reference.
        findViewById<RecyclerView>(R.id.tool_list).adapter = WorkOrderSelectAdapter(filteredResults, this)
    }

    fun selectWorkOrder(workOrder: WorkOrderForExtraHours) {
        val returnIntent = Intent()
        // The order travels back as JSON under "selected_workorder", and the caller reads that key
        // to rebuild it.
        returnIntent.putExtra("selected_workorder", Gson().toJson(workOrder))
        setResult(Activity.RESULT_OK, returnIntent);
        finish()
    }
}
