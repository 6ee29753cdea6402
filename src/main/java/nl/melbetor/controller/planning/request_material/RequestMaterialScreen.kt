/*
 * Hosts the screen where a user requests materials and, optionally, tools for a work order
 * received as JSON, with photos attached to the material request. Material and tool rows live in
 * selectedMaterialList and selectedTools, which the adapters display and edit. Row pickers and the
 * used_items picker send results back through onActivityResult, which writes the picked values
 * into the rows. Photos are uploaded one at a time, and their paths are kept in images. On submit,
 * rows are stripped of display data and wrapped in LocalDefaultData fields for
 * Api.requestMaterial, so workOrder must be set in onCreate before request_btn can be used.
 */
package nl.melbetor.controller.planning.request_material

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import kotlinx.android.synthetic.main.request_material_screen.*
import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.controller.hourregistration.tool.ToolSelectorActivity
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.ResourceHelper
import nl.melbetor.helper.getSingleImagePicker
import nl.melbetor.model.HourRegistration
import nl.melbetor.model.LocalDefaultData
import nl.melbetor.model.MaterialRequestModel
import nl.melbetor.model.MaterialRequestedModel
import nl.melbetor.model.Price
import nl.melbetor.model.ToolObject
import nl.melbetor.model.ToolsRequestModel
import nl.melbetor.model.WorkOrder
import nl.melbetor.model.WorkOrderMaterial
import nl.melbetor.model.WorkOrderTool
import nl.melbetor.view.ExtraMaterial
import nl.alverex.wemalibrary.ApplicationActivity
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.FileHelper
import nl.alverex.wemalibrary.INFO
import nl.alverex.wemalibrary.SUCCESS
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.isNotEmpty
import nl.alverex.wemalibrary.showDelayedSnackbar
import nl.alverex.wemalibrary.showSnackbar
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

class RequestMaterialScreen : ApplicationActivity() {
    /**
     * Set in onCreate from the "workOrder" extra; only its _id is read, as the context field of
     * both requests.
     */
    lateinit var workOrder: WorkOrder
    /**
     * Created once with the activity; the same instance that opens the camera must also handle the
     * result in onActivityResult.
     */
    var easyImage: EasyImage = getSingleImagePicker()

    /**
     * Starts with one blank row so the list shows an empty entry; rows whose material is "" are
     * left out when the request is sent.
     */
    var selectedMaterialList: MutableList<WorkOrderMaterial> =
        mutableListOf(WorkOrderMaterial())
    var toolObjects: MutableList<ToolObject> = ArrayList()

    /**
     * Each successful upload appends one entry; at submit only each entry's bill is sent, as the
     * material request's media list.
     */
    var images: MutableList<HourRegistration.NotedMaterialInfo.ExtraNotedMaterial> =
        ArrayList()

    /**
     * Starts with one blank row; rows with tool "" are skipped at submit and are kept when the
     * used_items picker syncs the list.
     */
    var selectedTools: MutableList<WorkOrderTool> =
        mutableListOf(WorkOrderTool())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.request_material_screen)
        toolbar_layout.setCollapsedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))
        toolbar_layout.setExpandedTitleTypeface(ResourceHelper.getFont(R.font.bold_din))

        setupToolbar(upsert_toolbar)
        showBackButton()

        // The intent must carry the work order as a JSON string under "workOrder".
        workOrder = Gson().fromJson(intent.getStringExtra("workOrder"), WorkOrder::class.java)

        date.setOnClickListener {
            DialogHelper.showDatePickerView(date)
        }



        // Materials / Tools
        material_list.layoutManager = LinearLayoutManager(globalContext)
        // The adapter gets this same list object, so rows added by the buttons and values written
        // in onActivityResult are what it shows.
        material_list.adapter = MaterialAdapter(selectedMaterialList, 300, false)

        tool_list.layoutManager = LinearLayoutManager(globalContext)
        tool_list.adapter = ToolAdapter(selectedTools, 500, false)

        material_add_btn.setOnClickListener {
            // The new row is appended, so its index is size - 1; with two rows, the new one is at
            // index 2.
            selectedMaterialList.add(WorkOrderMaterial())
            material_list.adapter?.notifyItemInserted(selectedMaterialList.size - 1)
        }

        tool_add_btn.setOnClickListener {
            selectedTools.add(WorkOrderTool())
            tool_list.adapter?.notifyItemInserted(selectedTools.size - 1)
        }


        // Passes the non-blank tool ids already chosen so the selector can show them as selected;
        // its answer comes back under request code 500.
        used_items.setOnClickListener {
            startActivityForResult(
                Intent(
                    this,
                    ToolSelectorActivity::class.java
                ).putExtra("code", "materieel").putStringArrayListExtra(
                    "selectedItems",
                    ArrayList(selectedTools.map { it.tool }.filter { it != "" })
                ), 500
            )
        }

        request_btn.setOnClickListener {
            // Without a date nothing is sent and no message is shown.
            if (date.isNotEmpty()) {
                // The progress dialog is hidden only inside the Api.requestMaterial callback.
                DialogHelper.showProgressDialog()
                // Pre format Materials

                var toolRequest: ToolsRequestModel? = null

                val materialRequest = MaterialRequestedModel()
                materialRequest.items = ArrayList()

                // Display type, value and price are cleared on the row objects in
                // selectedMaterialList themselves, not on copies, before those rows are added to
                // the request.
                selectedMaterialList.forEach {
                    if (it.material != "") {
                        it.display_type = null
                        it.display_value = null
                        it.price = null
                        materialRequest.items.add(it)
                    }
                }

                materialRequest.deviations = deviation.text.toString()
                // Each request is made of four typed fields: the work order context, the item
                // block, the date and the media.
                val contextField = LocalDefaultData(
                    "select_from_collection",
                    workOrder._id
                )
                val materials = LocalDefaultData(
                    "material_request_block",
                    materialRequest
                )
                val datetimeStamp = LocalDefaultData("date", date.text.toString())
                // Photos are attached only to the material request; the tool request gets an empty
                // media list.
                val mediaMaterials =
                    LocalDefaultData("media", images.map { it.bill })
                val materialRequestData =
                    MaterialRequestModel(contextField, materials, datetimeStamp, mediaMaterials)

                // Pre format Tools

                selectedTools.forEach { tool ->
                    tool.display_type = null
                    // All tool rows are stripped, blank ones included, but only non-blank rows are
                    // sent below.
                    tool.display_value = null
                    tool.price = null
                }
                // When every tool row is blank, toolRequest stays null and is passed as null to
                // Api.requestMaterial.
                if (selectedTools.filter { it.tool != "" }.isNotEmpty()) {
                    val contextFieldTool = LocalDefaultData(
                        "select_from_collection",
                        workOrder._id
                    )
                    val materialTool = LocalDefaultData(
                        "tool_request_block",
                        selectedTools.filter { it.tool != "" })
                    val datetimeStampTool = LocalDefaultData(
                        "date",
                        date.text.toString()
                    )
                    val mediaTool =
                        LocalDefaultData("media", listOf<Any>())
                    toolRequest = ToolsRequestModel(
                        contextFieldTool,
                        materialTool,
                        datetimeStampTool,
                        mediaTool
                    )
                }



                // In the callback, the screen hides the dialog, queues a snackbar meant to show
                // after this screen is gone, and then closes itself.
                Api.requestMaterial(materialRequestData, toolRequest) {
                    DialogHelper.hideProgressDialog()
                    showDelayedSnackbar("Materiaal/Materieel aangevraagd", SUCCESS)
                    this.finish()
                }

            }
        }
    }

    /**
     * Opens the camera for one photo, and only when the permission check reports true; on false
     * nothing happens.
     */
    fun openGalleryForBill() {
        checkPermissions(
            listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            if (it) {
                easyImage.openCameraForImage(this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to easyImage first; the row-picker results with codes 300 and 500 are
        // handled after it, below.
        easyImage.handleActivityResult(
            requestCode,
            resultCode,
            data,
            globalContext,
            object : DefaultCallback() {
                override fun onMediaFilesPicked(
                    imageFiles: Array<out MediaFile>,
                    source: MediaSource
                ) {
                    // Only the first picked file is uploaded, as bytes read from its path, under
                    // the "MaterialRequest" label.
                    if (imageFiles.isNotEmpty()) {
                        DialogHelper.showProgressDialog()
                        Api.uploadFile(
                            FileHelper.getByteArrayFromBitmap(imageFiles[0].file.path),
                            "MaterialRequest"
                        ) {
                            // An upload error is shown as a message and adds nothing to images.
                            if (it.error != null) {
                                showSnackbar(it.error!!, INFO)
                            } else {
                                if (it.data.file_path != null) {
                                    images.add(
                                        HourRegistration.NotedMaterialInfo.ExtraNotedMaterial(
                                            "", it.data.file_path!!
                                        )
                                    )
                                    // The attachment view gets the whole images list each time,
                                    // not just the new entry.
                                    findViewById<ExtraMaterial>(R.id.attachments_materials).setExtraMaterials(
                                        images
                                    )
                                } else {
                                    showSnackbar("Er is iets misgegaan", INFO)
                                }
                            }
                            // Reached in every branch of the upload callback, so the dialog closes
                            // after success, error or missing path.
                            DialogHelper.hideProgressDialog()
                        }
                    }
                }
            })
        // Request code 300 matches the code given to MaterialAdapter and 500 matches ToolAdapter
        // and the used_items picker, so each result updates the list it came from. A missing
        // "selectedPosition" falls back to 0, the first row, and a missing string extra makes the
        // !! throw. The used_items picker answers with the picked ids under "selected_items": the
        // tool rows become those tools, named and priced from DataStorage.
        if (requestCode == 500 && data != null && data.hasExtra("selected_items")) {
            // The tool rows are synced to the returned ids. Rows whose tool is not in ids are
            // removed, but blank rows stay; then each id without a row gets a new one. Example:
            // rows [A, "", B] and ids [B, C] become ["", B], then ["", B, C]. first throws
            // NoSuchElementException when an id is not in DataStorage.tools.
            val ids = data.getStringArrayListExtra("selected_items")!!
            selectedTools.removeAll { it.tool != "" && it.tool !in ids }
            ids.filter { id -> selectedTools.none { it.tool == id } }.forEach { id ->
                val foundTool = DataStorage.tools.first { it._id == id }
                selectedTools.add(WorkOrderTool(id).apply { display_value = foundTool.description.string; price = foundTool.price.getData(Price::class.java); display_type = price?.type_display })
            }
            tool_list.adapter?.notifyDataSetChanged()
            // The return skips the single-row 500 branch below, which would look for
            // "selectedTool" and throw at its !!.
            return
        }
        // The position is read again for each field. The price is parsed from the JSON "price"
        // extra, so a missing extra leaves the row's price null.
        if (requestCode == 300 && data != null) {
            selectedMaterialList[data.getIntExtra(
                "selectedPosition",
                0
            )].material = data.getStringExtra("selectedMaterial")!!
            selectedMaterialList[data.getIntExtra(
                "selectedPosition",
                0
            )].display_value = data.getStringExtra("materialName")!!
            selectedMaterialList[data.getIntExtra(
                "selectedPosition",
                0
            )].display_type = data.getStringExtra("typeDisplay")!!
            selectedMaterialList[data.getIntExtra(
                "selectedPosition",
                0
            )].price = Gson().fromJson(data.getStringExtra("price"), Price::class.java)
            // Only the changed row is redrawn.
            material_list.adapter?.notifyItemChanged(data.getIntExtra("selectedPosition", 0))
        }
        // Reached only for code-500 results without "selected_items", meaning a single tool row's
        // picker answered.
        if (requestCode == 500 && data != null) {
            selectedTools[data.getIntExtra(
                "selectedPosition",
                0
            )].tool = data.getStringExtra("selectedTool")!!
            selectedTools[data.getIntExtra(
                "selectedPosition",
                0
            )].display_value = data.getStringExtra("toolName")!!
            selectedTools[data.getIntExtra(
                "selectedPosition",
                0
            )].display_type = data.getStringExtra("typeDisplay")!!
            selectedTools[data.getIntExtra(
                "selectedPosition",
                0
            )].price = Gson().fromJson(data.getStringExtra("price"), Price::class.java)
            tool_list.adapter?.notifyItemChanged(data.getIntExtra("selectedPosition", 0))
        }
    }
}
