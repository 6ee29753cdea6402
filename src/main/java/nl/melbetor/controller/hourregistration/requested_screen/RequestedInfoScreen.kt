/*
 * Shows a read-only list of requested materials that the caller hands over through
 * DataStorage.passedIntentData. onCreate reads that list first, then sets up the toolbar with a
 * title taken from the intent's "title" extra, then fills the list. When the list is empty, a
 * message is shown instead of the list. The screen reuses the material selector layout and hides
 * its search field, because nothing here is searched or chosen.
 */
package nl.melbetor.controller.hourregistration.requested_screen

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import nl.melbetor.R
import nl.melbetor.controller.OCBActivity
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.model.RequestedMaterialModel
import nl.melbetor.view.FormField
import nl.alverex.wemalibrary.globalContext

class RequestedInfoScreen: OCBActivity() {

    lateinit var requestedItems: List<RequestedMaterialModel>

    override fun onCreate(savedInstanceState: Bundle?) {
        // The caller must set passedIntentData before starting this screen. A value that is not a
        // List throws here, while wrong element types only fail when the adapter reads them.
        requestedItems = DataStorage.passedIntentData as List<RequestedMaterialModel>

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_material_selector)

        setupCollapsibleToolbar()
        setupList()
        this.findViewById<FormField>(R.id.search_field).visibility = View.GONE
    }

    private fun setupCollapsibleToolbar() {
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setCollapsedTitleTypeface(
            ResourceHelper.getFont(R.font.bold_din))
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setExpandedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))

        val toolbar = findViewById<Toolbar>(R.id.selector_toolbar)
        this.setupToolbar(toolbar)
        this.title = intent.getStringExtra("title")
        this.showBackButton()
    }

    private fun setupList() {
        // requestedItems is lateinit, so this relies on onCreate having assigned it before this
        // call.
        if (requestedItems.isEmpty()) {
            findViewById<View>(R.id.material_list_message).visibility = View.VISIBLE
        } else {
                findViewById<View>(R.id.material_list_message).visibility = View.GONE
                findViewById<RecyclerView>(R.id.material_list).layoutManager =
                    LinearLayoutManager(globalContext)
                findViewById<RecyclerView>(R.id.material_list).adapter = RequestedInfoAdapter(requestedItems)
        }
    }




}
