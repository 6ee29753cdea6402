/*
 * Lets a user record worked hours, subcontractors, materials, tools, photos and an optional
 * signature for one work order on a chosen date, and save them as an hour registration. The
 * planning arrives through DataStorage.passedIntentData, and its work order drives every Api call.
 * Each date lookup sets currentHourRegistration, and setupData then rebuilds the screen: the
 * registration's lists become the screen's lists, adapters are recreated around them, and a
 * confirmed registration locks the form. On save, sendHourRegistration copies the form state into
 * the registration. It then adds or updates it, and depending on whether a signature was drawn,
 * either marks the work order completed or requests the employee's work orders. Picks made on
 * other screens come back through onActivityResult under request codes 200 to 500, each tied to
 * one list.
 */
package nl.melbetor.controller.planning

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.controller.hourregistration.HourAdapter
import nl.melbetor.controller.hourregistration.requested_screen.RequestedInfoScreen
import nl.melbetor.controller.hourregistration.subcontractor.SubcontractorScreen
import nl.melbetor.controller.planning.request_material.MaterialAdapter
import nl.melbetor.controller.planning.request_material.ToolAdapter
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.helper.SharedPreferenceHelper
import nl.melbetor.helper.getSingleImagePicker
import nl.melbetor.model.HourRegistration
import nl.melbetor.model.NotedMaterials
import nl.melbetor.model.Planning
import nl.melbetor.model.Price
import nl.melbetor.model.RequestedMaterialModel
import nl.melbetor.model.WorkOrder
import nl.melbetor.model.WorkOrderMaterial
import nl.melbetor.model.WorkOrderTool
import nl.melbetor.view.ExtraMaterial
import nl.alverex.wemalibrary.ApplicationActivity
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.FileHelper
import nl.alverex.wemalibrary.INFO
import nl.alverex.wemalibrary.fromHtml
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.isNotEmpty
import nl.alverex.wemalibrary.showSnackbar
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

class HourRegistrationScreen : ApplicationActivity() {

    /**
     * Null until a lookup finds a registration for the date or a save creates one. Its _id tells
     * sendHourRegistration whether to add or update. Its confirmed flag locks the form and limits
     * the main button to closing the work order.
     */
    var currentHourRegistration: HourRegistration? = null
    /**
     * Set by disableEdits and cleared by clearLayout. It is read when the adapters and
     * subcontractor listeners are built in setupData, so it must be set before those run.
     */
    var cantChange = false
    /**
     * True while the signature pad holds a drawing. It gates saving when the pad is visible and
     * selects the upload-and-close path in sendHourRegistration.
     */
    var signedAutograph = false
    /**
     * Stays an empty Planning when the shared intent slot holds anything else, so workOrder is
     * then that empty planning's work order.
     */
    var planning: Planning = Planning()
    var workOrder: WorkOrder = WorkOrder()
    var easyImage: EasyImage = getSingleImagePicker()
    /**
     * Starts with one blank row so the form shows an input line; a blank code blocks saving in the
     * button handler.
     */
    var hours: MutableList<HourRegistration.HourCodePair> = mutableListOf(HourRegistration.HourCodePair())
    var selectedSubContractors: MutableList<HourRegistration.SubContractor> = mutableListOf()
    /**
     * Both material lists start with a blank row; rows with an empty material id are dropped on
     * save.
     */
    var selectedMaterialList: MutableList<WorkOrderMaterial> = mutableListOf(WorkOrderMaterial())
    var retourMaterialList: MutableList<WorkOrderMaterial> = mutableListOf(WorkOrderMaterial())
    var selectedTools: MutableList<WorkOrderTool> = mutableListOf()
    /**
     * The same list object is handed to the ExtraMaterial view and later stored as the
     * registration's extra materials.
     */
    var images = mutableListOf<HourRegistration.NotedMaterialInfo.ExtraNotedMaterial>()
    /**
     * Filled by the noted materials reply in onCreate; the four overview buttons read it.
     */
    var notedMaterial: NotedMaterials = NotedMaterials()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupLayout()

        // DataStorage.passedIntentData is a shared slot. The type check keeps the default Planning
        // when the slot holds anything other than a Planning.
        if (DataStorage.passedIntentData is Planning) {
            planning = DataStorage.passedIntentData as Planning
        }

        workOrder = planning.work_order_data

        // The progress dialog covers the noted materials request. The overview buttons are only
        // wired once its reply arrives.
        DialogHelper.showProgressDialog()
        Api.getNotedMaterials(workOrder._id) { completion ->
            notedMaterial = completion
            setupNotedMaterialListeners()
        }

        // In history mode the date is fixed to the work order's stored registration and no date
        // listener is set, so the field never triggers a reload. The stored registration is shown
        // at once by setupData below, and is replaced by the server copy when the lookup returns.
        if (intent.getBooleanExtra("history", false)) {
            findViewById<EditText>(R.id.date).setText(workOrder.hour_registration_data?.date)
            currentHourRegistration = workOrder.hour_registration_data
            refreshDataForCurrentDate()
        } else {
            // Otherwise the date field is wired first, which also starts the lookup for today's
            // date.
            setupDateListener()
        }

        // Runs before any lookup reply, so the form first shows either the history registration or
        // an empty form; each reply calls setupData again.
        setupData()
    }

    private fun setupLayout() {
        setContentView(R.layout.workorder_hour_registration_screen)

        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setCollapsedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setExpandedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        val toolbar = findViewById<Toolbar>(R.id.upsert_toolbar)
        globalContext.setupToolbar(toolbar)
        showBackButton()
    }

    private fun setupData() {
        // Loading the registration first swaps the screen's lists for its lists and may lock the
        // form. That way the adapters built below bind the right lists and read the right
        // cantChange.
        if (currentHourRegistration != null) {
            setupCurrentWorkOrder()
        }

        // Example: code "1234" is shown as "#1234", while "#1234" is shown unchanged; the check
        // runs on the HTML-decoded text.
        val workorderNo = if (!workOrder.code.string.fromHtml().contains("#")) {
            "#${workOrder.code.string.fromHtml()}"
        } else {
            workOrder.code.string.fromHtml()
        }

        findViewById<TextView>(R.id.workorder_no).text = workorderNo
        findViewById<TextView>(R.id.project).visibility = View.GONE
        findViewById<ImageView>(R.id.right_arrow).visibility = View.GONE

        setupHourLayout()
        setupSubContractorLayout()
        setupMaterialLayout()
        setupCloseLayout()

        // Each setupData call replaces this listener. Drawing sets the flag from the first stroke.
        // Clearing the pad, including the clear done by the close buttons, resets it.
        findViewById<SignaturePad>(R.id.signature_pad).setOnSignedListener(object :
            SignaturePad.OnSignedListener {
            override fun onStartSigning() {
                signedAutograph = true
            }

            override fun onSigned() {
                signedAutograph = true
            }

            override fun onClear() {
                signedAutograph = false
            }
        })

        // For a confirmed registration on a closable work order, the button label becomes the
        // close action.
        if (currentHourRegistration != null) {
            if (currentHourRegistration!!.confirmed && workOrder.can_close) {
                findViewById<Button>(R.id.note_hours_btn).text = "Bon afsluiten"
            }
        }

        // Reassigned on every setupData call, so only one handler is active at a time.
        findViewById<Button>(R.id.note_hours_btn).setOnClickListener {
            // A confirmed registration is never sent again. The click only marks the work order
            // completed when it can close, and otherwise does nothing.
            if (currentHourRegistration != null) {
                if (currentHourRegistration!!.confirmed) {
                    if (workOrder.can_close) {
                        Api.markAsCompleted(workOrder._id, SetupDataLoader(this))
                    }
                    return@setOnClickListener
                }
            }

            // Without a signature pad shown no signature is needed; otherwise it must be signed first
            if (findViewById<SignaturePad>(R.id.signature_pad).visibility == View.GONE || signedAutograph) {
                // Any hour row with an empty code blocks the save; for example, the single blank
                // row of a new form must get a code first.
                if (hours.firstOrNull { it.code == "" } != null) {
                    showSnackbar("Vul de code's in bij de gewerkte uren", INFO)
                } else {
                    // Shown before the send chain starts. That chain is two requests without a
                    // signature (save, then work orders) or three with one (upload, save, then
                    // complete).
                    DialogHelper.showProgressDialog()
                    sendHourRegistration()
                }
            }
        }
    }

    private fun setupDateListener() {
        // The picker row is shown only outside history mode.
        findViewById<LinearLayout>(R.id.date_picker_view).visibility = View.VISIBLE
        findViewById<EditText>(R.id.date).setOnClickListener {
            DialogHelper.showDatePickerView(findViewById<EditText>(R.id.date))
        }

        // Today's date is written in dd-MM-yyyy before the watcher is added, so this setText does
        // not trigger a lookup; the explicit call below does.
        findViewById<EditText>(R.id.date).setText(SimpleDateFormat("dd-MM-yyyy").format(Date()))

        // Every change, including one made through the date picker, starts a new lookup.
        findViewById<EditText>(R.id.date).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                refreshDataForCurrentDate()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        refreshDataForCurrentDate()
    }

    /**
     * This reloads the registration for the date typed in the field. When none exists, the form is
     * reset first. Either way the form is rebuilt: a loaded registration's values are shown, every
     * list adapter is recreated around the loaded lists and the button follows its state. A reply
     * for a date the field no longer holds is dropped, as the lookup for the new date follows.
     */
    private fun refreshDataForCurrentDate() {
        DialogHelper.showProgressDialog()
        val date = findViewById<EditText>(R.id.date).text.toString()
        Api.getHourRegistrationForDate(
            date,
            workOrder._id
        ) { hourRegistration ->
            DialogHelper.hideProgressDialog()
            if (date != findViewById<EditText>(R.id.date).text.toString()) return@getHourRegistrationForDate

            currentHourRegistration = hourRegistration

            // clearLayout must come before setupData. It replaces hours with a fresh one-row list,
            // and setupData then rebuilds the adapters around that new list.
            if (hourRegistration == null) {
                clearLayout()
            }
            setupData()
        }
    }

    private fun clearLayout() {
        cantChange = false
        // hours gets a new list with one blank row, while the other lists are emptied in place,
        // leaving zero material and tool rows. images is emptied in place, so the ExtraMaterial
        // view, which holds the same list, shows none.
        hours = mutableListOf(HourRegistration.HourCodePair())
        selectedSubContractors.clear()
        selectedMaterialList.clear()
        retourMaterialList.clear()
        selectedTools.clear()
        images.clear()
        findViewById<ExtraMaterial>(R.id.extra_materials).setExtraMaterials(images)
        findViewById<EditText>(R.id.work_description).setText("")
        findViewById<EditText>(R.id.different_material).setText("")
        // The subcontractor switch goes back to "no", and the picker field is hidden and shows its
        // placeholder text.
        findViewById<TextView>(R.id.subcontractor_no).setBackgroundResource(R.drawable.segmented_active)
        findViewById<TextView>(R.id.subcontractor_yes).setBackgroundResource(0)
        findViewById<EditText>(R.id.subcontractor).visibility = View.GONE
        selectedSubContractors.clear()
        findViewById<EditText>(R.id.subcontractor).setText("Kies onderaannemer")
        enableEdits()
    }

    private fun sendHourRegistration() {
        // A new registration is created when no lookup found one; its _id stays null, which later
        // selects the add path.
        if (currentHourRegistration == null) {
            currentHourRegistration = HourRegistration()
        }

        // Requires a stored employee; the !! throws if none is saved.
        currentHourRegistration!!.employee = SharedPreferenceHelper.getEmployee()!!._id
        // An empty date field falls back to today, in the same dd-MM-yyyy format the date listener
        // uses.
        currentHourRegistration!!.date = if (findViewById<EditText>(R.id.date).text.toString() != "") {
            findViewById<EditText>(R.id.date).text.toString()
        } else {
            SimpleDateFormat("dd-MM-yyyy").format(Date())
        }

        // price, display_value and display_type are filled locally for display by
        // setupCurrentWorkOrder and onActivityResult. They are nulled here, on the same objects
        // the adapters show, before the lists are stored in the registration.
        selectedTools.forEach {
            it.price = null
            it.display_value = null
            it.display_type = null
        }

        selectedMaterialList.forEach {
            it.price = null
            it.display_value = null
            it.display_type = null
        }

        retourMaterialList.forEach {
            it.price = null
            it.display_value = null
            it.display_type = null
        }

        currentHourRegistration!!.description = findViewById<EditText>(R.id.work_description).text.toString()
        currentHourRegistration!!.project = workOrder.project_data._id
        currentHourRegistration!!.workorder = workOrder._id

        // The work order's rate group is used only when the registration has none, so an existing
        // rate group is kept on update.
        if (currentHourRegistration!!.rate_group == "") {
            currentHourRegistration!!.rate_group = workOrder.hour_reg_rate_group
        }

        currentHourRegistration!!.material.deviations.deviations = findViewById<EditText>(R.id.different_material).text.toString()
        // Blank rows are dropped: hours [A, blank] become [A]. Materials and tools with an empty
        // id are left out the same way.
        currentHourRegistration!!.hours = hours.filter { it.code != "" }.toMutableList()
        currentHourRegistration!!.material.prepared.processed = selectedMaterialList.filter { it.material != "" }.toMutableList()
        currentHourRegistration!!.material.prepared.retour = retourMaterialList.filter { it.material != "" }.toMutableList()
        // images and selectedSubContractors are stored as the same list objects, not as filtered
        // copies.
        currentHourRegistration!!.material.extra = images
        currentHourRegistration!!.tools = selectedTools.filter { it.tool != "" }.toMutableList()
        currentHourRegistration!!.planning_item = planning._id
        currentHourRegistration!!.subcontractors.items = selectedSubContractors

        // A drawn signature both uploads the PNG and selects the closing path, so signing means
        // saving and closing; without one the registration is only saved.
        if (signedAutograph) {
            // The transparent signature bitmap is compressed to PNG bytes and uploaded; the
            // reply's file_path becomes the autograph.
            Api.uploadFile(
                FileHelper.getByteArrayFromBitmap(
                    findViewById<SignaturePad>(R.id.signature_pad).transparentSignatureBitmap,
                    Bitmap.CompressFormat.PNG
                ),
                "HourRegistration"
            ) {
                // If the upload returns no file_path, the autograph is left as it was, but the
                // save and close still go ahead.
                if (it.data.file_path != null) {
                    currentHourRegistration!!.autograph = it.data.file_path!!
                }

                if (currentHourRegistration!!._id == null) {
                    addWithClosing()
                } else {
                    updateWithClosing()
                }
            }
        } else {
            if (currentHourRegistration!!._id == null) {
                addWithoutClosing()
            } else {
                updateWithoutClosing()
            }
        }
    }

    /**
     * Builds a name-only entry for each selected id that matches a stored subcontractor, in the
     * order of DataStorage.subContractors. An id with no match adds nothing, and a duplicated
     * selection yields a duplicated name.
     */
    private fun getSubcontractorNames(): MutableList<HourRegistration.SubContractor> {
        val list = mutableListOf<HourRegistration.SubContractor>()

        DataStorage.subContractors.forEach {
            for (i in selectedSubContractors.indices) {
                if (it._id == selectedSubContractors[i].subcontractor) {
                    list.add(HourRegistration.SubContractor(it.name.string))
                }
            }
        }

        return list
    }

    /**
     * All four save methods refuse a confirmed registration with a snackbar. The update pair needs
     * a non-null _id, which sendHourRegistration checks before choosing them. After saving, the
     * non-closing pair requests the employee's work orders and the closing pair marks the work
     * order completed, each through a handler that holds this screen.
     */
    private fun updateWithoutClosing() {
        if (!currentHourRegistration!!.confirmed) {
            Api.updateHourRegistration(currentHourRegistration!!._id!!, currentHourRegistration!!) {
                Api.getAllWorkOrdersForEmployee(UpdateWithoutClosingResultHandler(this))
            }
        } else {
            showSnackbar("Deze uren zijn al bevestigd", INFO)
        }
    }

    private fun addWithoutClosing() {
        if (!currentHourRegistration!!.confirmed) {
            Api.addHourRegistration(currentHourRegistration!!) {
                Api.getAllWorkOrdersForEmployee(AddWithoutClosingResultHandler(this))
            }
        } else {
            showSnackbar("Deze uren zijn al bevestigd", INFO)
        }
    }

    private fun addWithClosing() {
        if (!currentHourRegistration!!.confirmed) {
            Api.addHourRegistration(currentHourRegistration!!) {
                Api.markAsCompleted(workOrder._id, AddWithClosingLoader(this))
            }
        } else {
            showSnackbar("Deze uren zijn al bevestigd", INFO)
        }
    }

    private fun updateWithClosing() {
        if (!currentHourRegistration!!.confirmed) {
            Api.updateHourRegistration(currentHourRegistration!!._id!!, currentHourRegistration!!) {
                Api.markAsCompleted(workOrder._id, UpdateWithClosingLoader(this))
            }
        } else {
            showSnackbar("Deze uren zijn al bevestigd", INFO)
        }
    }

    /**
     * Requires currentHourRegistration to be non-null.
     */
    private fun setupCurrentWorkOrder() {
        // Locking happens here, and setupData builds the adapters afterwards, so they see
        // cantChange as set here.
        if (currentHourRegistration!!.confirmed) {
            disableEdits()
        } else {
            enableEdits()
        }

        // The screen's lists become the registration's own lists, so adds and picks change the
        // registration directly; sendHourRegistration later replaces several of them with filtered
        // copies.
        hours = currentHourRegistration!!.hours
        selectedSubContractors = currentHourRegistration!!.subcontractors.items
        selectedMaterialList = currentHourRegistration!!.material.prepared.processed
        retourMaterialList = currentHourRegistration!!.material.prepared.retour
        selectedTools = currentHourRegistration!!.tools
        images = currentHourRegistration!!.material.extra

        findViewById<EditText>(R.id.work_description).setText(currentHourRegistration!!.description)
        findViewById<EditText>(R.id.different_material).setText(currentHourRegistration!!.material.deviations.deviations)
        findViewById<ExtraMaterial>(R.id.extra_materials).setExtraMaterials(images)

        if (selectedSubContractors.isNotEmpty()) {
            findViewById<TextView>(R.id.subcontractor_yes).setBackgroundResource(R.drawable.segmented_active)
            findViewById<TextView>(R.id.subcontractor_no).setBackgroundResource(0)
            findViewById<EditText>(R.id.subcontractor).visibility = View.VISIBLE
            // Shows the names of stored subcontractors whose _id is selected, joined with ", ".
            // For example, selected ids A and C among stored A, B and C give "A-name, C-name". Ids
            // missing from DataStorage add no name.
            findViewById<EditText>(R.id.subcontractor).setText(DataStorage.subContractors.filter { item ->
                selectedSubContractors.firstOrNull { it.subcontractor == item._id } != null
            }.joinToString { it.name.string })
        } else {
            findViewById<TextView>(R.id.subcontractor_no).setBackgroundResource(R.drawable.segmented_active)
            findViewById<TextView>(R.id.subcontractor_yes).setBackgroundResource(0)
            findViewById<EditText>(R.id.subcontractor).visibility = View.GONE
        }

        // Display fields are rebuilt from DataStorage by id, and an id with no match sets all
        // three to null. These are the same fields sendHourRegistration clears again.
        selectedTools.forEach { tool ->
            val foundTool = DataStorage.tools.firstOrNull { it._id == tool.tool }
            tool.display_value = foundTool?.description?.string
            tool.display_type = foundTool?.price?.getData(Price::class.java)?.type_display
            tool.price = foundTool?.price?.getData(Price::class.java)
        }

        selectedMaterialList.forEach { material ->
            val foundMaterial = DataStorage.materials.firstOrNull { it._id == material.material }
            material.display_value = foundMaterial?.description?.string
            material.display_type = foundMaterial?.price?.getData(Price::class.java)?.type_display
            material.price = foundMaterial?.price?.getData(Price::class.java)
        }

        retourMaterialList.forEach { material ->
            val foundMaterial = DataStorage.materials.firstOrNull { it._id == material.material }
            material.display_value = foundMaterial?.description?.string
            material.display_type = foundMaterial?.price?.getData(Price::class.java)?.type_display
            material.price = foundMaterial?.price?.getData(Price::class.java)
        }
    }

    /**
     * This puts the form back into editable mode, showing the add buttons, the signature area and
     * the save button.
     */
    private fun enableEdits() {
        findViewById<ExtraMaterial>(R.id.extra_materials).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.hour_add_line_btn).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.tool_add_btn).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.material_add_btn).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.material_retour_add_btn).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.add_line_btn).visibility = View.VISIBLE
        findViewById<Button>(R.id.note_hours_btn).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.signature_pad_layout).visibility = View.VISIBLE
        // Setting focusable-in-touch-mode to true also makes the view focusable, undoing the
        // isFocusable = false set by disableEdits.
        findViewById<EditText>(R.id.work_description).isFocusableInTouchMode = true
        findViewById<EditText>(R.id.different_material).isFocusableInTouchMode = true
        findViewById<TextView>(R.id.subcontractor_no).isClickable = true
        findViewById<TextView>(R.id.subcontractor_no).isFocusableInTouchMode = true
        findViewById<TextView>(R.id.subcontractor_yes).isClickable = true
        findViewById<TextView>(R.id.subcontractor_yes).isFocusableInTouchMode = true
    }

    private fun disableEdits() {
        // Read later by the adapters and subcontractor listeners built in setupData.
        cantChange = true

        // Existing extra photos stay visible read-only; the section is hidden only when there are
        // none.
        if (currentHourRegistration!!.material.extra.isEmpty()) {
            findViewById<ExtraMaterial>(R.id.extra_materials).visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.hour_add_line_btn).visibility = View.GONE
        findViewById<LinearLayout>(R.id.tool_add_btn).visibility = View.GONE
        findViewById<LinearLayout>(R.id.material_add_btn).visibility = View.GONE
        findViewById<LinearLayout>(R.id.material_retour_add_btn).visibility = View.GONE
        findViewById<LinearLayout>(R.id.add_line_btn).visibility = View.GONE
        // Clearing isFocusable also clears focusable-in-touch-mode, so these text fields can't be
        // edited.
        findViewById<EditText>(R.id.work_description).isFocusable = false
        findViewById<EditText>(R.id.different_material).isFocusable = false
        findViewById<TextView>(R.id.subcontractor_no).isClickable = false
        findViewById<TextView>(R.id.subcontractor_no).isFocusable = false
        findViewById<TextView>(R.id.subcontractor_yes).isClickable = false
        findViewById<TextView>(R.id.subcontractor_yes).isFocusable = false
        findViewById<EditText>(R.id.subcontractor).isClickable = false

        // When the work order can close, the button and signature area stay visible so a confirmed
        // registration can still close it.
        if (!workOrder.can_close) {
            findViewById<Button>(R.id.note_hours_btn).visibility = View.GONE
            findViewById<LinearLayout>(R.id.signature_pad_layout).visibility = View.GONE
        }
    }

    private fun setupHourLayout() {
        findViewById<RecyclerView>(R.id.hour_list).layoutManager = LinearLayoutManager(globalContext)
        // A new adapter is bound to the current hours list on each setupData call, with cantChange
        // as it is at that moment.
        findViewById<RecyclerView>(R.id.hour_list).adapter = HourAdapter(hours, cantChange)

        findViewById<LinearLayout>(R.id.hour_add_line_btn).setOnClickListener {
            // Adds a blank row, and notifyDataSetChanged redraws the whole list.
            hours.add(HourRegistration.HourCodePair())
            findViewById<RecyclerView>(R.id.hour_list).adapter?.notifyDataSetChanged()
        }
    }

    private fun setupSubContractorLayout() {
        // Listeners are only attached while the form is editable.
        if (!cantChange) {
            findViewById<TextView>(R.id.subcontractor_no).setOnClickListener {
                findViewById<TextView>(R.id.subcontractor_no).setBackgroundResource(R.drawable.segmented_active)
                findViewById<TextView>(R.id.subcontractor_yes).setBackgroundResource(0)
                findViewById<EditText>(R.id.subcontractor).visibility = View.GONE
                // Choosing "no" drops the whole selection and restores the placeholder, whereas
                // "yes" only shows the field and keeps any selection.
                selectedSubContractors.clear()
                findViewById<EditText>(R.id.subcontractor).setText("Kies onderaannemer")
            }

            findViewById<TextView>(R.id.subcontractor_yes).setOnClickListener {
                findViewById<TextView>(R.id.subcontractor_yes).setBackgroundResource(R.drawable.segmented_active)
                findViewById<TextView>(R.id.subcontractor_no).setBackgroundResource(0)
                findViewById<EditText>(R.id.subcontractor).visibility = View.VISIBLE
            }

            findViewById<EditText>(R.id.subcontractor).setOnClickListener {
                // With no cached subcontractors, the list is fetched first and handed to a handler
                // that holds this screen. Otherwise the picker opens with the current selection as
                // JSON, and its result comes back under request code 200.
                if (DataStorage.subContractors.isEmpty()) {
                    Api.getAllSubContractors(SubcontractorSelectorOpener(this))
                } else {
                    startActivityForResult(
                        Intent(globalContext, SubcontractorScreen::class.java)
                            .putExtra("selectedItems", Gson().toJson(selectedSubContractors)),
                        200
                    )
                }
            }
        }
    }

    private fun setupMaterialLayout() {
        findViewById<RecyclerView>(R.id.material_list).layoutManager = LinearLayoutManager(globalContext)
        // Code 300 goes with the processed list here, 400 with the return list and 500 with the
        // tools. onActivityResult writes results for each of these codes into the matching list.
        findViewById<RecyclerView>(R.id.material_list).adapter = MaterialAdapter(selectedMaterialList, 300, cantChange)

        findViewById<LinearLayout>(R.id.material_add_btn).setOnClickListener {
            selectedMaterialList.add(WorkOrderMaterial())
            findViewById<RecyclerView>(R.id.material_list).adapter?.notifyDataSetChanged()
        }

        findViewById<RecyclerView>(R.id.material_retour_list).layoutManager = LinearLayoutManager(globalContext)
        findViewById<RecyclerView>(R.id.material_retour_list).adapter =
            MaterialAdapter(retourMaterialList, 400, cantChange)

        findViewById<LinearLayout>(R.id.material_retour_add_btn).setOnClickListener {
            retourMaterialList.add(WorkOrderMaterial())
            findViewById<RecyclerView>(R.id.material_retour_list).adapter?.notifyDataSetChanged()
        }

        findViewById<RecyclerView>(R.id.tool_list).layoutManager = LinearLayoutManager(globalContext)
        findViewById<RecyclerView>(R.id.tool_list).adapter = ToolAdapter(selectedTools, 500, cantChange)

        findViewById<LinearLayout>(R.id.tool_add_btn).setOnClickListener {
            selectedTools.add(WorkOrderTool())
            // Only the new last row is announced; with three tools after the add, position 2 is
            // inserted.
            findViewById<RecyclerView>(R.id.tool_list).adapter?.notifyItemInserted(selectedTools.size - 1)
        }
    }

    private fun setupCloseLayout() {
        // A closable work order shows the signature area. Otherwise the close choice is hidden and
        // the signature area's visibility is left unchanged here.
        if (workOrder.can_close) {
            findViewById<LinearLayout>(R.id.signature_pad_layout).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.close_label).visibility = View.GONE
            findViewById<LinearLayout>(R.id.close_segment_control).visibility = View.GONE
        }

        findViewById<TextView>(R.id.close_no).setOnClickListener {
            findViewById<TextView>(R.id.close_no).setBackgroundResource(R.drawable.segmented_active)
            findViewById<TextView>(R.id.close_yes).setBackgroundResource(0)
            // A signature drawn before choosing "no" is dropped, so the save does not close.
            findViewById<SignaturePad>(R.id.signature_pad).clear()
            // With the pad hidden, the button handler no longer requires a signature, and because
            // the clear reset signedAutograph, the save takes the path without closing.
            findViewById<SignaturePad>(R.id.signature_pad).visibility = View.GONE
            findViewById<TextView>(R.id.textView3).visibility = View.GONE
        }

        findViewById<TextView>(R.id.close_yes).setOnClickListener {
            findViewById<TextView>(R.id.close_yes).setBackgroundResource(R.drawable.segmented_active)
            findViewById<TextView>(R.id.close_no).setBackgroundResource(0)
            // Clearing on "yes" as well means the user starts from an empty pad, which must then
            // be signed before the save runs.
            findViewById<SignaturePad>(R.id.signature_pad).clear()
            findViewById<SignaturePad>(R.id.signature_pad).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textView3).visibility = View.VISIBLE
            scrollToBottom()
        }
    }

    private fun scrollToBottom() {
        // Posted so the scroll runs after the pad and label just made visible have been laid out.
        findViewById<NestedScrollView>(R.id.nested_scroll).post {
            findViewById<NestedScrollView>(R.id.nested_scroll).fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * Opens the camera, not the gallery, through the easyImage picker; the photo comes back in
     * onActivityResult.
     */
    fun openGalleryForBill() {
        easyImage.openCameraForImage(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is first handed to easyImage and then checked against the request codes
        // below. A branch runs when its code matches and data is non-null.
        easyImage.handleActivityResult(requestCode, resultCode, data, globalContext, object : DefaultCallback() {
            override fun onMediaFilesPicked(imageFiles: Array<out MediaFile>, source: MediaSource) {
                // For picked photos a name dialog opens; the entered name goes to a
                // MediaFilePickedUploader built with the files and this screen.
                if (imageFiles.isNotEmpty()) {
                    showFileDialog(
                        MediaFilePickedUploader(
                            imageFiles,
                            this@HourRegistrationScreen
                        )
                    )
                }
            }
        })

        if (requestCode == 200 && data != null) {
            // The returned JSON array replaces the selection with a new list. sendHourRegistration
            // stores selectedSubContractors into the registration, so this new list is what gets
            // saved.
            selectedSubContractors = Gson().fromJson(
                data.getStringExtra("selectedItems"),
                Array<HourRegistration.SubContractor>::class.java
            ).toMutableList()
            findViewById<EditText>(R.id.subcontractor).setText(
                DataStorage.subContractors.filter { item ->
                    selectedSubContractors.firstOrNull { it.subcontractor == item._id } != null
                }.joinToString { it.name.string })
        }

        if (requestCode == 300 && data != null) {
            // selectedPosition defaults to 0 when missing; for example, 2 updates the third row
            // and only that row is redrawn. The three string extras must be present or !! throws,
            // and price is parsed from JSON.
            selectedMaterialList[data.getIntExtra("selectedPosition", 0)].material = data.getStringExtra("selectedMaterial")!!
            selectedMaterialList[data.getIntExtra("selectedPosition", 0)].display_value = data.getStringExtra("materialName")!!
            selectedMaterialList[data.getIntExtra("selectedPosition", 0)].display_type = data.getStringExtra("typeDisplay")!!
            selectedMaterialList[data.getIntExtra("selectedPosition", 0)].price = Gson().fromJson(data.getStringExtra("price"), Price::class.java)
            findViewById<RecyclerView>(R.id.material_list).adapter?.notifyItemChanged(data.getIntExtra("selectedPosition", 0))
        }

        if (requestCode == 400 && data != null) {
            // The same update as for code 300, applied to the return list.
            retourMaterialList[data.getIntExtra("selectedPosition", 0)].material = data.getStringExtra("selectedMaterial")!!
            retourMaterialList[data.getIntExtra("selectedPosition", 0)].display_value = data.getStringExtra("materialName")!!
            retourMaterialList[data.getIntExtra("selectedPosition", 0)].display_type = data.getStringExtra("typeDisplay")!!
            retourMaterialList[data.getIntExtra("selectedPosition", 0)].price = Gson().fromJson(data.getStringExtra("price"), Price::class.java)
            findViewById<RecyclerView>(R.id.material_retour_list).adapter?.notifyItemChanged(
                data.getIntExtra("selectedPosition", 0)
            )
        }

        if (requestCode == 500 && data != null) {
            // The same update applied to tools, reading the selectedTool and toolName extras.
            selectedTools[data.getIntExtra("selectedPosition", 0)].tool = data.getStringExtra("selectedTool")!!
            selectedTools[data.getIntExtra("selectedPosition", 0)].display_value = data.getStringExtra("toolName")!!
            selectedTools[data.getIntExtra("selectedPosition", 0)].display_type = data.getStringExtra("typeDisplay")!!
            selectedTools[data.getIntExtra("selectedPosition", 0)].price = Gson().fromJson(data.getStringExtra("price"), Price::class.java)
            findViewById<RecyclerView>(R.id.tool_list).adapter?.notifyItemChanged(data.getIntExtra("selectedPosition", 0))
        }
    }

    /**
     * Each button puts one noted list into DataStorage.passedIntentData, or an empty list when
     * that list is null, and then starts RequestedInfoScreen with a title. The slot is always
     * written before startActivity.
     */
    private fun setupNotedMaterialListeners() {
        findViewById<TextView>(R.id.retoured_materials).setOnClickListener {
            DataStorage.passedIntentData = notedMaterial.noted_retour_materials ?: listOf<RequestedMaterialModel>()

            globalContext.startActivity(
                Intent(globalContext, RequestedInfoScreen::class.java)
                    .putExtra("title", "Geretourneerd materiaal")
            )
        }

        findViewById<TextView>(R.id.required_material).setOnClickListener {
            DataStorage.passedIntentData = notedMaterial.noted_processed_materials ?: listOf<RequestedMaterialModel>()

            globalContext.startActivity(
                Intent(globalContext, RequestedInfoScreen::class.java)
                    .putExtra("title", "Verwerkt materiaal")
            )
        }

        findViewById<TextView>(R.id.required_tools).setOnClickListener {
            DataStorage.passedIntentData = notedMaterial.noted_tools ?: listOf<RequestedMaterialModel>()

            globalContext.startActivity(
                Intent(globalContext, RequestedInfoScreen::class.java)
                    .putExtra("title", "Gebruikt materieel")
            )
        }

        // The field label opens the noted subcontractors in the same way.
        findViewById<TextView>(R.id.field_label).setOnClickListener {
            DataStorage.passedIntentData = notedMaterial.noted_subcontractors ?: listOf<RequestedMaterialModel>()

            globalContext.startActivity(
                Intent(globalContext, RequestedInfoScreen::class.java)
                    .putExtra("title", "Onderaannemer(s)")
            )
        }
    }

    /**
     * The dialog is dismissed and completionHandler is called with the entered text, but only when
     * the name field passes isNotEmpty. Cancel dismisses without calling it.
     */
    fun showFileDialog(completionHandler: (filename: String) -> Unit) {
        val dialogView = Dialog(globalContext, R.style.CustomAlertDialogStyle)
        dialogView.setContentView(R.layout.file_name_dialog)

        dialogView.show()

        dialogView.findViewById<TextView>(R.id.send_btn).setOnClickListener {
            if (dialogView.findViewById<EditText>(R.id.file_name).isNotEmpty()) {
                dialogView.dismiss()
                completionHandler.invoke(dialogView.findViewById<EditText>(R.id.file_name).text.toString())
            }
        }

        dialogView.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            dialogView.dismiss()
        }

        // The window is sized to fill the screen after it is shown.
        dialogView.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
}
