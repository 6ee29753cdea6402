/*
 * Shows one planned work order in full and offers follow-up actions from it. onCreate must call
 * setupData before the toolbar and info setup, because both read planning and workOrder, which
 * stay empty defaults until the "work_order" JSON extra is parsed. setupWorkOrderInfo fills the
 * text fields, hides empty sections and wires the hour registration button, which hands the
 * Planning over through DataStorage rather than through the intent. The toolbar menu offers a call
 * action and a navigation action, each behind a confirmation dialog. Results from the hour
 * registration screen are forwarded to the caller, and this screen then closes.
 */
package nl.melbetor.controller.planning

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson

import nl.melbetor.R
import nl.melbetor.controller.AttachmentsAdapter
import nl.melbetor.controller.OCBActivity
import nl.melbetor.controller.hourregistration.requested_screen.RequestedInfoAdapter
import nl.melbetor.controller.planning.request_material.RequestMaterialScreen
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.model.Planning
import nl.melbetor.model.WorkOrder
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.fromHtml
import nl.alverex.wemalibrary.globalContext

class WorkOrderDetail : OCBActivity() {

    /**
     * planning and workOrder start as empty objects and are replaced in setupData, where workOrder
     * becomes the work_order_data of the parsed planning rather than a separately read value.
     */
    var planning: Planning = Planning()
    var workOrder: WorkOrder = WorkOrder()
    var rateGroupID = ""

    /**
     * The title is the work order code, so this must run after setupData. The same bold font is
     * set for the collapsed and expanded states, so the title keeps its typeface while the bar
     * collapses.
     */
    private fun setupCollapsibleToolbar() {

        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setCollapsedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setExpandedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        val toolbar = findViewById<Toolbar>(R.id.details_toolbar)
        setupToolbar(toolbar)
        showBackButton()
        supportActionBar?.title = workOrder.code.string
    }

    private fun setupData() {
        // Expects the JSON that WorkOrderAdapter.goToDetailPage writes under the "work_order" key.
        planning = Gson().fromJson(intent.getStringExtra("work_order"), Planning::class.java)
        workOrder = planning.work_order_data
        rateGroupID = intent.getStringExtra("rate_group") ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.workorder_detail)
        setupData()
        setupCollapsibleToolbar()
        setupWorkOrderInfo()

        // The material request screen receives only the work order, as JSON under "workOrder", not
        // the whole planning. It is started without asking for a result.
        findViewById<Button>(R.id.request_material_btn).setOnClickListener {
            startActivity(Intent(globalContext, RequestMaterialScreen::class.java).putExtra("workOrder", Gson().toJson(workOrder)))
        }
    }

    /**
     * Returning true makes the inflated menu show; its item_phone and item_map entries are handled
     * in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.workorder_details_toolbar, menu)
        return true
    }

    private fun setupWorkOrderInfo() {

        findViewById<TextView>(R.id.contact_person).text = workOrder.customer_contact_data.name
        findViewById<TextView>(R.id.workorder_address).text = workOrder.address.string
        findViewById<TextView>(R.id.workorder_zipcode_and_place).text = workOrder.zipcode.string + ", " + workOrder.place.string
        findViewById<TextView>(R.id.description).text = workOrder.description.string.fromHtml()
        findViewById<TextView>(R.id.customer_bill_number).text = workOrder.customer_bill_number.string
        findViewById<TextView>(R.id.internal_bon_number).text = workOrder.project_data.project_number_intern.string
        // Names are listed one per line; for example, employees "A B" and "C D" give "A B\nC D".
        // With no employees, the whole employee section is hidden instead of showing an empty
        // field.
        if (planning.employees_present.isNotEmpty()) {
            findViewById<TextView>(R.id.employees).text = planning.employees_present.map { it ->
                "${it.first_name.string} ${it.last_name.string}"
            }.joinToString(separator = "\n")
        } else {
            findViewById<LinearLayout>(R.id.employee_layout).visibility = View.GONE
        }
        // An empty safety text shows "Geen"; any other text is rendered from HTML.
        if (workOrder.safety_instructions.string == "") {
            findViewById<TextView>(R.id.safety).text = "Geen"
        } else {
            findViewById<TextView>(R.id.safety).text = workOrder.safety_instructions.string.fromHtml()
        }
        // Joins subcontractor names with ", ", appending to the text already in the view; with no
        // tasks the view shows "Geen".
        var i = 0
        while (i != workOrder.subcontractor_tasks.count()) {
            // For example, tasks named X and Y on an empty view give "X" after the first pass and
            // "X, Y" after the second.
            if (findViewById<TextView>(R.id.subcontractor).text.isNotEmpty()) {
                findViewById<TextView>(R.id.subcontractor).text = "${findViewById<TextView>(R.id.subcontractor).text}, ${workOrder.subcontractor_tasks[i].subcontractor.name.string}"
            } else {
                findViewById<TextView>(R.id.subcontractor).text = workOrder.subcontractor_tasks[i].subcontractor.name.string
            }
            i++
        }
        if (findViewById<TextView>(R.id.subcontractor).text.isEmpty()) {
            findViewById<TextView>(R.id.subcontractor).text = "Geen"
        }

        // The attachment row appears only when stringarray has entries, and the adapter receives
        // stringarray and displayarray side by side.
        if (workOrder.attachments.stringarray.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.attachments_row).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.attachments_list).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.attachments_list).adapter = AttachmentsAdapter(workOrder.attachments.stringarray, workOrder.attachments.displayarray)
        } else {
            findViewById<LinearLayout>(R.id.attachments_row).visibility = View.GONE
        }

        // Materials and tools are checked separately, so one list can show while the other is
        // hidden along with its label.
        setupMaterialValues()
        // Only the visibility changes here; the click listener below is still attached to the
        // hidden button.
        if (workOrder.closed_for_me) {
            findViewById<Button>(R.id.note_hours_btn).visibility = View.GONE
        }
        findViewById<Button>(R.id.note_hours_btn).setOnClickListener {
            // The Planning reaches HourRegistrationScreen through the shared
            // DataStorage.passedIntentData rather than as an extra. The "recurring" flag this
            // screen received is passed on unchanged and defaults to false.
            DataStorage.passedIntentData = planning
            val intent = Intent(this, HourRegistrationScreen::class.java).putExtra("recurring", this.intent.getBooleanExtra("recurring", false))
            startActivityForResult(intent, 200)
        }

    }

    private fun setupMaterialValues() {
        if (workOrder.required_material_data.isEmpty()) {
            findViewById<TextView>(R.id.material_label).visibility = View.GONE
            findViewById<RecyclerView>(R.id.materials).visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.materials).layoutManager = LinearLayoutManager(globalContext)
            findViewById<RecyclerView>(R.id.materials).adapter = RequestedInfoAdapter(workOrder.required_material_data)
        }

        if (workOrder.required_tool_data.isEmpty()) {
            findViewById<TextView>(R.id.tool_label).visibility = View.GONE
            findViewById<RecyclerView>(R.id.tools).visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.tools).layoutManager = LinearLayoutManager(globalContext)
            findViewById<RecyclerView>(R.id.tools).adapter = RequestedInfoAdapter(workOrder.required_tool_data)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The back arrow reports RESULT_OK to the caller before closing.
                setResult(Activity.RESULT_OK)
                this.finish()
                true
            }

            R.id.item_phone -> {
                // The CALL_PHONE permission is requested only after the user confirms the dialog,
                // and the call starts only if it is granted; if it is refused, nothing happens.
                // The phone number goes into the tel: URI as it stands.
                DialogHelper.showAlertDialog(ResourceHelper.getString(R.string.feature_work_order_call_customer_dialog), onClickListener = { _, _ ->
                    checkPermissions(listOf(Manifest.permission.CALL_PHONE)) { granted ->
                        if (granted) {
                            val no = workOrder.customer_contact_data.phone
                            val i = Intent(Intent.ACTION_CALL)
                            i.data = Uri.parse("tel:$no")
                            this.startActivity(i)
                        }
                    }
                }, onCancelClickListener = null)
                true
            }

            R.id.item_map -> {
                // The navigation query is the place and the address, each URI-encoded and joined
                // by '+', with the intent pinned to the Google Maps package. For example, place
                // "Town" and address "Street 1" give "q=Town+Street%201".
                DialogHelper.showAlertDialog(ResourceHelper.getString(R.string.feature_work_order_open_location_dialog), onClickListener = { _, _ ->
                    val gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(workOrder.place.string) + '+' + Uri.encode(workOrder.address.string))
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    mapIntent.setPackage("com.google.android.apps.maps")
                    this.startActivity(mapIntent)
                }, onCancelClickListener = null)
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // If the registration screen is completed, pass its result back to the planning.
        if (requestCode == 200 && data != null) {
            // The result code passed on is 200 rather than RESULT_OK, together with the
            // registration screen's data. A result that arrives without data leaves this screen
            // open.
            setResult(200, data)
            this.finish()
        }
    }

}
