package nl.melbetor.controller.hourregistration

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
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
import nl.melbetor.controller.hourregistration.requested_screen.RequestedInfoScreen
import nl.melbetor.controller.hourregistration.subcontractor.SubcontractorScreen
import nl.melbetor.controller.planning.request_material.MaterialAdapter
import nl.melbetor.controller.planning.request_material.RequestMaterialScreen
import nl.melbetor.controller.planning.request_material.ToolAdapter
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.helper.SharedPreferenceHelper
import nl.melbetor.helper.getSingleImagePicker
import nl.melbetor.model.HourRegistration
import nl.melbetor.model.NotedMaterials
import nl.melbetor.model.Price
import nl.melbetor.model.RequestedMaterialModel
import nl.melbetor.model.WorkOrderForExtraHours
import nl.melbetor.model.WorkOrderMaterial
import nl.melbetor.model.WorkOrderTool
import nl.melbetor.view.ExtraMaterial
import nl.alverex.wemalibrary.ApplicationFragment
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

/**
 * Screen for entering hours, subcontractors, processed and returned material, tools, extra photos
 * and an optional signature for one work order on one date. While workOrder._id is "", saving and
 * requesting material are refused with a snackbar.
 */
class HourRegistrationFragment : ApplicationFragment() {
    var workOrder: WorkOrderForExtraHours = WorkOrderForExtraHours()
    var easyImage: EasyImage = getSingleImagePicker()
    var currentHourRegistration: HourRegistration? = null
    var cantChange = false

    /**
     * Starts with one blank hour row so the list shows an empty line to fill in. Rows whose code
     * is "" block saving and are filtered out before sending.
     */
    var hours: MutableList<HourRegistration.HourCodePair> = mutableListOf(HourRegistration.HourCodePair())
    var selectedSubContractors: MutableList<HourRegistration.SubContractor> = mutableListOf()
    /**
     * Both material lists start with one blank row. Rows whose material is "" are dropped when the
     * registration is built in sendHourRegistration.
     */
    var selectedMaterialList: MutableList<WorkOrderMaterial> = mutableListOf(WorkOrderMaterial())
    var retourMaterialList: MutableList<WorkOrderMaterial> = mutableListOf(WorkOrderMaterial())
    var selectedTools: MutableList<WorkOrderTool> = mutableListOf()
    var images: MutableList<HourRegistration.NotedMaterialInfo.ExtraNotedMaterial> = mutableListOf()
    var signedAutograph = false
    var notedMaterial = NotedMaterials()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.workorder_hour_registration_screen, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupDateListener already starts a date fetch before setupData runs. That fetch replaces
        // currentHourRegistration and redraws the lists when its callback arrives, so whatever
        // setupData shows first can be overwritten.
        setupLayout()
        setupProjectOptions()
        setupDateListener()
        setupData()

        view?.findViewById<TextView>(R.id.request_label)?.visibility = View.VISIBLE
        view?.findViewById<Button>(R.id.request_material_btn)?.visibility = View.VISIBLE
        view?.findViewById<Button>(R.id.request_material_btn)?.setOnClickListener {
            // An empty _id means no work order has been chosen yet through WorkOrderSelectScreen
            // (request code 201).
            if (workOrder._id != "") {
                startActivity(
                    Intent(
                        globalContext,
                        RequestMaterialScreen::class.java
                    ).putExtra("workOrder", Gson().toJson(workOrder)))
            } else {
                showSnackbar("Kies eerst een werkorder", INFO)
            }
        }
    }

    private fun setupProjectOptions() {
        DialogHelper.showProgressDialog()
        // The click listener on the project field is set only inside this callback. The work order
        // picker therefore cannot be opened until the extra-hours data has loaded and the fragment
        // is still attached.
        Api.getAllForExtraHoursScreen {
            if (!isAdded) {
                return@getAllForExtraHoursScreen
            }

            // This loop stores nothing: projectNumber is computed and then discarded.
            for (workOrder in DataStorage.work_order_data.data.recurring) {

                for (projects in DataStorage.extraHourWorkOrders) {
                    if (projects.project._id == workOrder.project_data._id) {
                        val projectNumber =  workOrder.project_data.project_number_intern.string
                    }
                }
            }

            DialogHelper.hideProgressDialog()

            view?.findViewById<TextView>(R.id.project)?.setOnClickListener {
                startActivityForResult(Intent(context, WorkOrderSelectScreen::class.java), 201)
            }
        }
    }

    private fun setupLayout() {
        view?.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)?.setCollapsedTitleTypeface(
            ResourceHelper.getFont(R.font.bold_din))
        view?.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)?.setExpandedTitleTypeface(
            ResourceHelper.getFont(R.font.bold_din))
        // The !! makes a missing upsert_toolbar, or a detached view, crash here.
        globalContext.setupToolbar(view?.findViewById<Toolbar>(R.id.upsert_toolbar)!!)
        globalContext.title = "Uren noteren"
    }

    private fun setupData() {
        if (!isAdded) {
            return
        }

        // When a registration exists for the chosen date, its lists replace the field lists before
        // the adapters are built below. This keeps the adapters bound to the same list objects
        // that are later sent.
        if (currentHourRegistration != null) {
            setupCurrentWorkOrder()
        }

        // Prefixes the code with "#" only when the code does not already contain one, so "A12"
        // shows as "#A12" and "#A12" is left as it is.
        if (!workOrder.code.string.fromHtml().contains("#")) {
            view?.findViewById<TextView>(R.id.workorder_no)?.text = "#" + workOrder.code.string.fromHtml()
        } else {
            view?.findViewById<TextView>(R.id.workorder_no)?.text = workOrder.code.string.fromHtml()
        }

        setupHourLayout()
        setupSubContractorLayout()
        setupMaterialLayout()
        setupCloseLayout()

        // signedAutograph is the only signal that the pad holds a signature. sendHourRegistration
        // uses it to decide whether to upload the signature and mark the work order completed.
        view?.findViewById<SignaturePad>(R.id.signature_pad)?.setOnSignedListener(object : SignaturePad.OnSignedListener {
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

        // A confirmed registration can no longer be edited. The button is relabelled so that
        // pressing it only closes the order (see the confirmed branch of the click handler).
        if (currentHourRegistration?.confirmed == true && workOrder.can_close) {
            view?.findViewById<Button>(R.id.note_hours_btn)?.text = "Bon afsluiten"
        }

        view?.findViewById<Button>(R.id.note_hours_btn)?.setOnClickListener {
            if (workOrder._id == "") {
                showSnackbar("Kies een werkorder", INFO)
                return@setOnClickListener
            }

            // For a confirmed registration a press never sends hours. It only marks the work order
            // completed when can_close is true, and otherwise does nothing.
            if (currentHourRegistration?.confirmed == true) {
                if (workOrder.can_close) {
                    Api.markAsCompleted(workOrder._id, SetupDataLoad())
                }
                return@setOnClickListener
            }

            // Saving goes ahead only when the signature pad is hidden (closing set to "no") or
            // something has been signed. With the pad visible and empty, a press does nothing and
            // shows no message.
            if (view?.findViewById<SignaturePad>(R.id.signature_pad)?.visibility == View.GONE || signedAutograph) {
                // send registration
                val foundEmpty = hours.firstOrNull { it.code == "" }
                if (foundEmpty == null) {
                    DialogHelper.showProgressDialog()
                    sendHourRegistration()
                } else {
                    showSnackbar("Vul de code's in bij de gewerkte uren", INFO)
                }
            }
        }
    }

    private fun setupDateListener() {
        view?.findViewById<LinearLayout>(R.id.date_picker_view)?.visibility = View.VISIBLE
        view?.findViewById<EditText>(R.id.date)?.setOnClickListener {
            DialogHelper.showDatePickerView(view?.findViewById<EditText>(R.id.date)!!)
        }
        // The initial setText happens before the TextWatcher is attached, so it does not trigger a
        // fetch. The explicit refreshDataForCurrentDate call at the end of this method covers the
        // first load.
        view?.findViewById<EditText>(R.id.date)?.setText(SimpleDateFormat("dd-MM-yyyy").format(Date()))

        view?.findViewById<EditText>(R.id.date)?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Fires on every character change. Typing a date by hand therefore starts one fetch
            // per keystroke; only the reply for the date the field holds is used.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                refreshDataForCurrentDate()
            }
        })

        refreshDataForCurrentDate()
    }

    private fun refreshDataForCurrentDate() {
        DialogHelper.showProgressDialog()
        // The lookup uses the current workOrder._id. Before a work order is chosen, this is "".
        // Picking a work order sets the date text again, which triggers a new fetch through the
        // watcher.
        val date = view?.findViewById<EditText>(R.id.date)?.text.toString()
        Api.getHourRegistrationForDate(date, workOrder._id) {
            // A reply for a date the field no longer holds is dropped; the fetch for the field's
            // date is still under way and closes the progress dialog.
            if (view != null && view?.findViewById<EditText>(R.id.date)?.text.toString() != date) {
                return@getHourRegistrationForDate
            }
            currentHourRegistration = it
            // With no registration for the date, the form is reset and rebuilt from scratch.
            // setupData is used in both cases, rather than the individual setup calls, so the save
            // button and signature listeners are bound too, and a confirmed registration gets the
            // "Bon afsluiten" label.
            if (it == null) {
                clearLayout()
            }
            setupData()
            DialogHelper.hideProgressDialog()
        }
    }

    private fun clearLayout() {
        if (!isAdded) {
            return
        }

        cantChange = false
        // hours is replaced rather than cleared so the form starts again with one blank row. The
        // other lists are cleared in place, and since they may be lists taken from a previous
        // registration, that one is emptied as well.
        hours = mutableListOf(HourRegistration.HourCodePair())
        selectedSubContractors.clear()
        selectedMaterialList.clear()
        retourMaterialList.clear()
        selectedTools.clear()
        images.clear()

        view?.findViewById<ExtraMaterial>(R.id.extra_materials)?.setExtraMaterials(images)
        view?.findViewById<EditText>(R.id.work_description)?.setText("")
        view?.findViewById<EditText>(R.id.different_material)?.setText("")
        view?.findViewById<TextView>(R.id.subcontractor_no)?.setBackgroundResource(R.drawable.segmented_active)
        view?.findViewById<TextView>(R.id.subcontractor_yes)?.setBackgroundResource(0)
        view?.findViewById<EditText>(R.id.subcontractor)?.visibility = View.GONE
        selectedSubContractors.clear()
        view?.findViewById<EditText>(R.id.subcontractor)?.setText("Kies onderaannemer")
        enableEdits()
    }

    private fun sendHourRegistration() {
        if (currentHourRegistration == null) {
            currentHourRegistration = HourRegistration()
        }
        // The !! makes sending crash when no employee is stored in SharedPreferenceHelper.
        currentHourRegistration?.employee = SharedPreferenceHelper.getEmployee()!!._id
        // An empty date field falls back to today in dd-MM-yyyy, the same format the date field is
        // filled with.
        if (view?.findViewById<EditText>(R.id.date)?.text.toString() != "") {
            currentHourRegistration?.date = view?.findViewById<EditText>(R.id.date)?.text.toString()
        } else {
            currentHourRegistration?.date = SimpleDateFormat("dd-MM-yyyy").format(Date())
        }

        // Price and the display fields exist only for showing the rows. They are cleared before
        // sending so they are not part of the request, and setupCurrentWorkOrder fills them in
        // again when a registration is loaded.
        for (tool in selectedTools) {
            tool.price = null
            tool.display_type = null
            tool.display_value = null
        }

        for (material in selectedMaterialList) {
            material?.price = null
            material?.display_type = null
            material?.display_value = null
        }

        for (material in retourMaterialList) {
            material?.price = null
            material?.display_type = null
            material?.display_value = null
        }

        currentHourRegistration?.description = view?.findViewById<EditText>(R.id.work_description)?.text.toString()
        currentHourRegistration?.project = workOrder.project._id
        currentHourRegistration?.workorder = workOrder._id
        // An existing rate_group is kept. Only an empty one takes the work order's default.
        if (currentHourRegistration?.rate_group == "") {
            currentHourRegistration?.rate_group = workOrder.hour_reg_rate_group
        }
        currentHourRegistration?.material?.deviations?.deviations =
            view?.findViewById<EditText>(R.id.different_material)?.text.toString()
        currentHourRegistration?.hours = hours.filter { it.code != "" }.toMutableList()
        currentHourRegistration?.material?.prepared?.processed = selectedMaterialList.filter { it.material != "" }.toMutableList()
        currentHourRegistration?.material?.prepared?.retour = retourMaterialList.filter { it.material != "" }.toMutableList()
        currentHourRegistration?.material?.extra = images
        currentHourRegistration?.tools = selectedTools.filter { it.tool != "" }.toMutableList()
        // planning_item is always sent as "" from this screen.
        currentHourRegistration?.planning_item = ""
        currentHourRegistration?.subcontractors?.items = selectedSubContractors


        // With a signature, the PNG is uploaded first and the registration is saved with closing,
        // which also marks the work order completed. Without one, it is only added or updated. A
        // null _id means the registration is new.
        if (signedAutograph) {
            Api.uploadFile(
                FileHelper.getByteArrayFromBitmap(
                    view?.findViewById<SignaturePad>(R.id.signature_pad)!!.transparentSignatureBitmap,
                    Bitmap.CompressFormat.PNG
                ),
                "HourRegistration"
            ) {
                // When the upload returns no path, the registration is still saved, but without an
                // autograph.
                if (it.data.file_path != null) {
                    currentHourRegistration?.autograph = it.data.file_path!!
                }
                if (currentHourRegistration?._id == null) {
                    addWithClosing()
                } else {
                    updateWithClosing()
                }
            }
        } else {
            if (currentHourRegistration?._id == null) {
                addWithoutClosing()
            } else {
                updateWithoutClosing()
            }
        }
    }

    /**
     * Returns one entry per match between stored subcontractors and selected ids, holding the
     * subcontractor's name. Duplicate selected ids give duplicate names.
     */
    private fun getSubcontractorNames(): List<HourRegistration.SubContractor> {
        val subcontractorList: MutableList<HourRegistration.SubContractor> = mutableListOf()
        for (subContractor in DataStorage.subContractors) {
            for (i in 0 until selectedSubContractors.size) {
                if (subContractor._id == selectedSubContractors[i].subcontractor) {
                    subcontractorList.add(HourRegistration.SubContractor(subContractor.name.string))
                }
            }
        }
        return subcontractorList
    }

    private fun updateWithoutClosing() {
        // The confirmed check is repeated in all four save paths. A confirmed registration is
        // never sent again; instead a snackbar is shown, and the progress dialog shown by the
        // click handler stays up.
        if (currentHourRegistration?.confirmed != true) {
            Api.updateHourRegistration(
                currentHourRegistration?._id!!, currentHourRegistration!!, UpdateWithoutClosingLoad()
            )
        } else {
            showSnackbar("Deze uren zijn al bevestigd", INFO)
        }
    }

    private fun addWithoutClosing() {
        if (currentHourRegistration?.confirmed != true) {
            Api.addHourRegistration(currentHourRegistration!!, AddWithoutClosingLoad())
        } else {
            showSnackbar("Deze uren zijn al bevestigd", INFO)
        }
    }

    private fun addWithClosing() {
        if (currentHourRegistration?.confirmed != true) {
            Api.addHourRegistration(currentHourRegistration!!) {
                // markAsCompleted starts only after the add callback, so the order is closed only
                // once the hours request has returned.
                Api.markAsCompleted(workOrder._id, AddWithClosingLoad())
            }
        } else {
            showSnackbar("Deze uren zijn al bevestigd", INFO)
        }
    }

    private fun updateWithClosing() {
        if (currentHourRegistration?.confirmed != true) {
            Api.updateHourRegistration(currentHourRegistration?._id!!, currentHourRegistration!!)  {
                Api.markAsCompleted(workOrder._id, UpdateWithClosingLoad())
            }
        } else {
            showSnackbar("Deze uren zijn al bevestigd", INFO)
        }
    }

    private fun setupCurrentWorkOrder() {
        if (currentHourRegistration?.confirmed == true) {
            disableEdits()
        } else {
            enableEdits()
        }
        // The fragment lists alias the registration's own lists from here on, so edits in the
        // adapters change currentHourRegistration directly.
        hours = currentHourRegistration!!.hours
        selectedSubContractors = currentHourRegistration!!.subcontractors.items
        selectedMaterialList = currentHourRegistration!!.material.prepared.processed
        retourMaterialList = currentHourRegistration!!.material.prepared.retour
        selectedTools = currentHourRegistration!!.tools
        images = currentHourRegistration!!.material.extra

        view?.findViewById<EditText>(R.id.work_description)?.setText(currentHourRegistration!!.description)
        view?.findViewById<EditText>(R.id.different_material)?.setText(currentHourRegistration!!.material.deviations.deviations)
        view?.findViewById<ExtraMaterial>(R.id.extra_materials)?.setExtraMaterials(images)


        if (selectedSubContractors.isNotEmpty()) {
            view?.findViewById<TextView>(R.id.subcontractor_yes)?.setBackgroundResource(R.drawable.segmented_active)
            view?.findViewById<TextView>(R.id.subcontractor_no)?.setBackgroundResource(0)
            view?.findViewById<EditText>(R.id.subcontractor)?.visibility = View.VISIBLE

            view?.findViewById<EditText>(R.id.subcontractor)?.setText(
                DataStorage.subContractors.filter { item ->
                    selectedSubContractors.any { it.subcontractor == item._id }
                }.joinToString(", ") {
                    it.name.string
                }
            )
        } else {
            view?.findViewById<TextView>(R.id.subcontractor_no)?.setBackgroundResource(R.drawable.segmented_active)
            view?.findViewById<TextView>(R.id.subcontractor_yes)?.setBackgroundResource(0)
            view?.findViewById<EditText>(R.id.subcontractor)?.visibility = View.GONE
        }

        // Rebuilds the display name, type and price that were stripped before sending, by looking
        // each id up in DataStorage. Ids not found there end up with null display fields.
        for (tool in selectedTools) {
            tool?.display_value = DataStorage.tools.firstOrNull { it._id == tool.tool }?.description?.string
            tool?.display_type = DataStorage.tools.firstOrNull { it._id == tool.tool }?.price?.getData(Price::class.java)?.type_display
            tool?.price = DataStorage.tools.firstOrNull { it._id == tool.tool }?.price?.getData(Price::class.java)
        }

        for (material in selectedMaterialList) {
            material?.display_value = DataStorage.materials.firstOrNull { it._id == material.material }?.description?.string
            material?.display_type = DataStorage.materials.firstOrNull { it._id == material.material }?.price?.getData(Price::class.java)?.type_display
            material?.price = DataStorage.materials.firstOrNull { it._id == material.material }?.price?.getData(Price::class.java)
        }

        for (material in retourMaterialList) {
            material?.display_value = DataStorage.materials.firstOrNull { it._id == material.material }?.description?.string
            material?.display_type = DataStorage.materials.firstOrNull { it._id == material.material }?.price?.getData(Price::class.java)?.type_display
            material?.price = DataStorage.materials.firstOrNull { it._id == material.material }?.price?.getData(Price::class.java)
        }
    }

    /**
     * Makes every add button, input and segment editable again and shows the save button and
     * signature area. disableEdits is its counterpart.
     */
    private fun enableEdits() {
        cantChange = false

        view?.findViewById<ExtraMaterial>(R.id.extra_materials)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.hour_add_line_btn)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.material_add_btn)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.material_retour_add_btn)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.add_line_btn)?.visibility = View.VISIBLE
        view?.findViewById<Button>(R.id.note_hours_btn)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.signature_pad_layout)?.visibility = View.VISIBLE

        view?.findViewById<LinearLayout>(R.id.tool_add_btn)?.visibility = View.VISIBLE
        view?.findViewById<EditText>(R.id.work_description)?.isFocusableInTouchMode = true
        view?.findViewById<EditText>(R.id.different_material)?.isFocusableInTouchMode = true
        view?.findViewById<TextView>(R.id.subcontractor_no)?.isClickable = true
        view?.findViewById<TextView>(R.id.subcontractor_no)?.isFocusableInTouchMode = true
        view?.findViewById<TextView>(R.id.subcontractor_yes)?.isClickable = true
        view?.findViewById<TextView>(R.id.subcontractor_yes)?.isFocusableInTouchMode = true
        view?.findViewById<EditText>(R.id.subcontractor)?.isClickable = true
    }

    private fun disableEdits() {
        cantChange = true

        // The extra-material view stays visible for a confirmed registration that has photos, so
        // they can still be seen.
        if (currentHourRegistration?.material?.extra?.isEmpty() == true) {
            view?.findViewById<ExtraMaterial>(R.id.extra_materials)?.visibility = View.GONE
        }
        view?.findViewById<LinearLayout>(R.id.hour_add_line_btn)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.material_add_btn)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.material_retour_add_btn)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.add_line_btn)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.tool_add_btn)?.visibility = View.GONE
        view?.findViewById<EditText>(R.id.work_description)?.isFocusable = false
        view?.findViewById<EditText>(R.id.different_material)?.isFocusable = false
        view?.findViewById<TextView>(R.id.subcontractor_no)?.isClickable = false
        view?.findViewById<TextView>(R.id.subcontractor_no)?.isFocusable = false
        view?.findViewById<TextView>(R.id.subcontractor_yes)?.isClickable = false
        view?.findViewById<TextView>(R.id.subcontractor_yes)?.isFocusable = false
        view?.findViewById<EditText>(R.id.subcontractor)?.isClickable = false

        // For a confirmed registration the save button and signature area stay only when the order
        // can still be closed.
        if (!workOrder.can_close) {
            view?.findViewById<Button>(R.id.note_hours_btn)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.signature_pad_layout)?.visibility = View.GONE
        }
    }

    private fun setupHourLayout() {
        view?.findViewById<RecyclerView>(R.id.hour_list)?.layoutManager = LinearLayoutManager(globalContext)
        // The adapter gets the current hours list and the current cantChange value. A later
        // reassignment of hours or a change of cantChange takes effect only once this is called
        // again.
        view?.findViewById<RecyclerView>(R.id.hour_list)?.adapter = HourAdapter(hours, cantChange)
        view?.findViewById<LinearLayout>(R.id.hour_add_line_btn)?.setOnClickListener {
            hours.add(HourRegistration.HourCodePair())
            view?.findViewById<RecyclerView>(R.id.hour_list)?.adapter?.notifyDataSetChanged()
        }
    }

    private fun setupSubContractorLayout() {
        // Segment and picker listeners are attached only when editing is allowed. Listeners
        // attached earlier are not removed when the registration later turns out to be confirmed.
        if (!cantChange) {
            view?.findViewById<TextView>(R.id.subcontractor_no)?.setOnClickListener {
                view?.findViewById<TextView>(R.id.subcontractor_no)?.setBackgroundResource(R.drawable.segmented_active)
                view?.findViewById<TextView>(R.id.subcontractor_yes)?.setBackgroundResource(0)
                view?.findViewById<EditText>(R.id.subcontractor)?.visibility = View.GONE
                selectedSubContractors.clear()
                view?.findViewById<EditText>(R.id.subcontractor)?.setText("Kies onderaannemer")
            }
            view?.findViewById<TextView>(R.id.subcontractor_yes)?.setOnClickListener {
                view?.findViewById<TextView>(R.id.subcontractor_yes)?.setBackgroundResource(R.drawable.segmented_active)
                view?.findViewById<TextView>(R.id.subcontractor_no)?.setBackgroundResource(0)
                view?.findViewById<EditText>(R.id.subcontractor)?.visibility = View.VISIBLE
            }

            view?.findViewById<EditText>(R.id.subcontractor)?.setOnClickListener {
                // When the subcontractor cache is empty, it is loaded before the picker opens. The
                // current selection is passed as JSON so the picker can pre-check the chosen
                // items.
                if (DataStorage.subContractors.isEmpty()) {
                    Api.getAllSubContractors {
                        startActivityForResult(
                            Intent(globalContext, SubcontractorScreen::class.java).putExtra(
                                "selectedItems",
                                Gson().toJson(selectedSubContractors)
                            ), 200
                        )
                    }
                } else {
                    startActivityForResult(
                        Intent(globalContext, SubcontractorScreen::class.java).putExtra(
                            "selectedItems",
                            Gson().toJson(selectedSubContractors)
                        ), 200
                    )
                }
            }
        }
    }

    private fun setupMaterialLayout() {
        view?.findViewById<RecyclerView>(R.id.material_list)?.layoutManager = LinearLayoutManager(globalContext)
        view?.findViewById<RecyclerView>(R.id.material_list)?.adapter =
            MaterialAdapter(selectedMaterialList, 300, cantChange)
        view?.findViewById<LinearLayout>(R.id.material_add_btn)?.setOnClickListener {
            selectedMaterialList.add(WorkOrderMaterial())
            view?.findViewById<RecyclerView>(R.id.material_list)?.adapter?.notifyDataSetChanged()
        }

        view?.findViewById<RecyclerView>(R.id.material_retour_list)?.layoutManager = LinearLayoutManager(globalContext)
        view?.findViewById<RecyclerView>(R.id.material_retour_list)?.adapter =
            MaterialAdapter(retourMaterialList, 400, cantChange)
        view?.findViewById<LinearLayout>(R.id.material_retour_add_btn)?.setOnClickListener {
            retourMaterialList.add(WorkOrderMaterial())
            view?.findViewById<RecyclerView>(R.id.material_retour_list)?.adapter?.notifyDataSetChanged()
        }

        view?.findViewById<RecyclerView>(R.id.tool_list)?.layoutManager = LinearLayoutManager(globalContext)
        view?.findViewById<RecyclerView>(R.id.tool_list)?.adapter = ToolAdapter(selectedTools, 500, cantChange)
        view?.findViewById<LinearLayout>(R.id.tool_add_btn)?.setOnClickListener {
            selectedTools.add(WorkOrderTool())
            view?.findViewById<RecyclerView>(R.id.tool_list)?.adapter?.notifyItemInserted(selectedTools.size - 1)
        }
    }

    private fun setupCloseLayout() {
        if (workOrder.can_close) {
            view?.findViewById<LinearLayout>(R.id.signature_pad_layout)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.close_label)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.close_segment_control)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<TextView>(R.id.close_label)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.close_segment_control)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.signature_pad_layout)?.visibility = View.GONE
        }

        view?.findViewById<TextView>(R.id.close_no)?.setOnClickListener {
            view?.findViewById<TextView>(R.id.close_no)?.setBackgroundResource(R.drawable.segmented_active)
            view?.findViewById<TextView>(R.id.close_yes)?.setBackgroundResource(0)
            // "No" hides the pad and stops counting a drawn signature, so saving neither uploads it
            // nor closes the order.
            signedAutograph = false
            view?.findViewById<SignaturePad>(R.id.signature_pad)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.textView3)?.visibility = View.GONE
        }

        view?.findViewById<TextView>(R.id.close_yes)?.setOnClickListener {
            view?.findViewById<TextView>(R.id.close_yes)?.setBackgroundResource(R.drawable.segmented_active)
            view?.findViewById<TextView>(R.id.close_no)?.setBackgroundResource(0)
            // "Yes" clears the pad. That fires onClear, which resets signedAutograph, so a fresh
            // signature is required.
            view?.findViewById<SignaturePad>(R.id.signature_pad)?.clear()
            view?.findViewById<SignaturePad>(R.id.signature_pad)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.textView3)?.visibility = View.VISIBLE

            scrollToBottom()
        }
    }

    private fun scrollToBottom() {
        // post defers the scroll until after the layout pass, so it reaches the newly shown pad.
        view?.findViewById<NestedScrollView>(R.id.nested_scroll)?.post {
            view?.findViewById<NestedScrollView>(R.id.nested_scroll)?.fullScroll(View.FOCUS_DOWN)
        }
    }


    fun openGalleryForBill() {

        easyImage.openCameraForImage(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result is offered to EasyImage first. Only the first picked file is uploaded, and
        // only after a non-empty name has been entered in the file dialog.
        easyImage?.handleActivityResult(
            requestCode, resultCode, data, globalContext as Activity,
            object : DefaultCallback() {
                override fun onMediaFilesPicked(imageFiles: Array<MediaFile>, source: MediaSource) {
                    if (imageFiles.isNotEmpty()) {
                        showFileDialog(MediaFilesUploader(imageFiles, this@HourRegistrationFragment))
                    }
                }
            })

        if (requestCode == 200 && data != null) {
            // The picker's JSON array replaces the selection with a new list. This list is not the
            // one held by the current registration, but sendHourRegistration assigns it back.
            selectedSubContractors = Gson().fromJson(
                data.getStringExtra("selectedItems"),
                Array<HourRegistration.SubContractor>::class.java
            ).toMutableList()
            view?.findViewById<EditText>(R.id.subcontractor)?.setText(
                DataStorage.subContractors.filter { item ->
                    selectedSubContractors.any { it.subcontractor == item._id }
                }.joinToString(", ") {
                    it.name.string
                }
            )

        }

        if (requestCode == 300 && data != null) {
            // selectedPosition falls back to 0 when it is missing. The !! makes a result without
            // selectedMaterial, materialName or typeDisplay crash.
            selectedMaterialList[data.getIntExtra("selectedPosition", 0)].material =
                data.getStringExtra("selectedMaterial")!!
            selectedMaterialList[data.getIntExtra("selectedPosition", 0)].display_value =
                data.getStringExtra("materialName")!!
            selectedMaterialList[data.getIntExtra("selectedPosition", 0)].display_type =
                data.getStringExtra("typeDisplay")!!
            selectedMaterialList[data.getIntExtra("selectedPosition", 0)].price =
                Gson().fromJson(data.getStringExtra("price"), Price::class.java)
            view?.findViewById<RecyclerView>(R.id.material_list)?.adapter?.notifyItemChanged(
                data.getIntExtra(
                    "selectedPosition",
                    0
                )
            )

        }

        if (requestCode == 400 && data != null) {
            retourMaterialList[data.getIntExtra("selectedPosition", 0)].material =
                data.getStringExtra("selectedMaterial")!!
            retourMaterialList[data.getIntExtra("selectedPosition", 0)].display_value =
                data.getStringExtra("materialName")!!
            retourMaterialList[data.getIntExtra("selectedPosition", 0)].display_type =
                data.getStringExtra("typeDisplay")!!
            retourMaterialList[data.getIntExtra("selectedPosition", 0)].price =
                Gson().fromJson(data.getStringExtra("price"), Price::class.java)
            view?.findViewById<RecyclerView>(R.id.material_retour_list)?.adapter?.notifyItemChanged(
                data.getIntExtra(
                    "selectedPosition",
                    0
                )
            )

        }

        if (requestCode == 500 && data != null) {
            selectedTools[data.getIntExtra("selectedPosition", 0)].tool =
                data.getStringExtra("selectedTool")!!
            selectedTools[data.getIntExtra("selectedPosition", 0)].display_value =
                data.getStringExtra("toolName")!!
            selectedTools[data.getIntExtra("selectedPosition", 0)].display_type =
                data.getStringExtra("typeDisplay")!!
            selectedTools[data.getIntExtra("selectedPosition", 0)].price =
                Gson().fromJson(data.getStringExtra("price"), Price::class.java)
            view?.findViewById<RecyclerView>(R.id.tool_list)?.adapter?.notifyItemChanged(
                data.getIntExtra(
                    "selectedPosition",
                    0
                )
            )
        }

        if (requestCode == 201 && data != null) {

            // Picking a work order resets the date to today. Through the date watcher, this
            // fetches the registration for the new order and date.
            workOrder = Gson().fromJson(
                data.getStringExtra("selected_workorder"),
                WorkOrderForExtraHours::class.java
            )
            if (!workOrder.code.string.fromHtml().contains("#")) {
                view?.findViewById<TextView>(R.id.workorder_no)?.text = "#" + workOrder.code.string.fromHtml()
            } else {
                view?.findViewById<TextView>(R.id.workorder_no)?.text = workOrder.code.string.fromHtml()
            }
            view?.findViewById<EditText>(R.id.date)?.setText(SimpleDateFormat("dd-MM-yyyy").format(Date()))
            view?.findViewById<TextView>(R.id.project)?.text = "Wijzig werkorder"

            DialogHelper.showProgressDialog()
            // The progress dialog shown above is not hidden in this callback.
            Api.getNotedMaterials(workOrder._id) {
                notedMaterial = it
                setupNotedMaterialListeners()
            }
        }
    }

    private fun setupNotedMaterialListeners() {
        view?.findViewById<TextView>(R.id.retoured_materials)?.setOnClickListener {
            // The list travels through DataStorage.passedIntentData instead of the intent. A null
            // becomes an empty list.
            DataStorage.passedIntentData = notedMaterial.noted_retour_materials ?: listOf<RequestedMaterialModel>()
            globalContext.startActivity(
                Intent(globalContext, RequestedInfoScreen::class.java).putExtra(
                    "title",
                    "Geretourneerd materiaal"
                )
            )
        }

        view?.findViewById<TextView>(R.id.required_material)?.setOnClickListener {
            DataStorage.passedIntentData = notedMaterial.noted_processed_materials ?: listOf<RequestedMaterialModel>()
            globalContext.startActivity(
                Intent(globalContext, RequestedInfoScreen::class.java).putExtra(
                    "title",
                    "Verwerkt materiaal"
                )
            )
        }

        view?.findViewById<TextView>(R.id.required_tools)?.setOnClickListener {
            DataStorage.passedIntentData = notedMaterial.noted_tools ?: listOf<RequestedMaterialModel>()
            globalContext.startActivity(
                Intent(globalContext, RequestedInfoScreen::class.java).putExtra(
                    "title",
                    "Gebruikt materieel"
                )
            )
        }

        view?.findViewById<TextView>(R.id.field_label)?.setOnClickListener {
            DataStorage.passedIntentData = notedMaterial.noted_subcontractors ?: listOf<RequestedMaterialModel>()
            globalContext.startActivity(
                Intent(globalContext, RequestedInfoScreen::class.java).putExtra(
                    "title",
                    "Onderaannemer(s)"
                )
            )
        }
    }

    fun showFileDialog(completionHandler: (String) -> Unit) {
        val dialog = Dialog(globalContext, R.style.CustomAlertDialogStyle)
        dialog.setContentView(R.layout.file_name_dialog)

        dialog.show()

        dialog.findViewById<TextView>(R.id.send_btn).setOnClickListener {
            // Send does nothing while the name field is empty. Cancel closes the dialog without
            // calling completionHandler.
            if (dialog.findViewById<EditText>(R.id.file_name).isNotEmpty()) {
                dialog.dismiss()
                completionHandler(dialog.findViewById<EditText>(R.id.file_name).text.toString())
            }
        }

        dialog.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            dialog.dismiss()
        }

        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
