/*
 * Lists material lines, each with a material field, an amount field and a type label, under a
 * title taken from the styled title attribute. The view starts with one blank line. The add-line
 * button and addEmptyFields append lines, removeRow drops one, and each change rebuilds the
 * adapter so every row is bound again. Tapping an empty material field opens
 * MaterialSelectorActivity for a result, passing this view's id and the row index so the result
 * handler can call updateRow. Once a material is chosen, tapping it offers to delete the line, and
 * typed amounts are written straight into the list.
 */
package nl.melbetor.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nl.melbetor.R
import nl.melbetor.controller.hourregistration.HourRegistrationFragment
import nl.melbetor.controller.hourregistration.material.MaterialSelectorActivity
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.SharedPreferenceHelper
import nl.melbetor.model.HourRegistration
import nl.melbetor.model.Material
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.fragmentContext
import nl.alverex.wemalibrary.globalContext

class ProjectMaterial(context: Context, attrs: AttributeSet? = null) :
    LinearLayoutCompat(context, attrs) {
    private var titleView: TextView? = null
    private var projectMaterialList: RecyclerView? = null
    private var addLineButton: LinearLayout? = null


    /**
     * Stays empty when the layout gives no title attribute.
     */
    private var title = ""

    var identifier: Int?= null

    /**
     * The setter copies the list, so adding or removing rows leaves the caller's list alone. The
     * NotedMaterial objects are shared, though, so updateRow and typed amounts change the caller's
     * entries too.
     */
    var projectMaterials = mutableListOf<HourRegistration.NotedMaterialInfo.NotedMaterial>()
    set(value) {
        field = value.toMutableList()
        refreshRecyclerView()
    }



    /**
     * Runs after the property initializers above, so projectMaterials already holds its empty list
     * when initView appends the first row.
     */
    init {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.project_material_view, this)

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProjectMaterial, 0, 0)
        if (typedArray.hasValue(R.styleable.ProjectMaterial_title)) {
            title = typedArray.getString(R.styleable.ProjectMaterial_title)!!
        }

        titleView = findViewById(R.id.title)
        projectMaterialList = findViewById(R.id.project_material_list)
        addLineButton = findViewById(R.id.line)

        titleView!!.text = title
        projectMaterials.add(HourRegistration.NotedMaterialInfo.NotedMaterial())
        refreshRecyclerView()

        addLineButton!!.setOnClickListener {
            this.projectMaterials.add(HourRegistration.NotedMaterialInfo.NotedMaterial())
            refreshRecyclerView()
        }

        // The attributes are released only after the title has been read from them.
        typedArray.recycle()
    }

    fun addEmptyFields(){
        this.projectMaterials.add(HourRegistration.NotedMaterialInfo.NotedMaterial())
        refreshRecyclerView()
    }


    /**
     * material holds an id that onBindViewHolder matches against Material._id. For example, a
     * selector result for row 2 sets that row's id and type text, and the rebuild then shows the
     * matching description.
     */
    fun updateRow(rowIndex: Int, material: String, typeDisplay: String){
        this.projectMaterials[rowIndex].material = material
        this.projectMaterials[rowIndex].type_display = typeDisplay
        refreshRecyclerView()
    }


    fun removeRow(rowIndex: Int){
        projectMaterials.removeAt(rowIndex)
        refreshRecyclerView()
    }

    private fun refreshRecyclerView(){
        projectMaterialList?.layoutManager = LinearLayoutManager(globalContext)
        projectMaterialList?.adapter = ProjectMaterialAdapter(projectMaterials)
    }

    /**
     * Inner, so rows can reach this view's id and removeRow. It is given the view's own list, so
     * edits made here land in projectMaterials.
     */
    inner class ProjectMaterialAdapter(var projectMaterials: MutableList<HourRegistration.NotedMaterialInfo.NotedMaterial>) :
        RecyclerView.Adapter<ProjectMaterialAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemMaterialField: FormField = itemView.findViewById(R.id.material)
            val itemAmountField: FormField = itemView.findViewById(R.id.amount)
            val itemType: TextView = itemView.findViewById(R.id.type)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(globalContext)
            val view = inflater.inflate(R.layout.project_material_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A recycled row still carries the watcher of the row it showed before; it is removed
            // before the amount is set, so only this row's watcher writes its amount.
            (holder.itemAmountField.actualField.getTag(R.id.amount) as? TextWatcher)?.let { holder.itemAmountField.actualField.removeTextChangedListener(it) }
            val notedMaterial = projectMaterials[position]
            //look up the selected material by its id
            var selectedItem: Material? = null
            // Keeps the last material whose id matches. With no match, selectedItem stays null and
            // the row is treated as having no material chosen.
            for (item in DataStorage.materials) {
                if (item._id == notedMaterial.material) {
                    selectedItem = item
                }
            }
            holder.itemType.text = notedMaterial.type_display
            // An amount of 0.0 shows as a blank field, so a blank field and an amount of zero look
            // the same.
            if (notedMaterial.amount != 0.0) {
                // The text is set before this row's watcher is attached below, so filling the
                // field does not write the amount back.
                holder.itemAmountField.setText(notedMaterial.amount.toString())
            } else {
                holder.itemAmountField.setText("")
            }

            holder.itemMaterialField.labelView.visibility = GONE
            holder.itemAmountField.labelView.visibility = GONE

            // The watcher captures position from this bind, which stays correct because every add,
            // remove or update rebuilds the adapter and binds again. Typing 2.5 stores 2.5, and
            // clearing the field stores 0.0.
            holder.itemAmountField.actualField.addTextChangedListener(object : TextWatcher{
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {


                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    if (p0.toString() == ""){
                        projectMaterials[position].amount = 0.0
                    } else{
                        // A lone "." or "-" typed on the way to a number counts as 0 until then.
                        projectMaterials[position].amount = p0.toString().toDoubleOrNull() ?: 0.0
                    }
                }

                override fun afterTextChanged(p0: Editable?) {

                }
            }.also { holder.itemAmountField.actualField.setTag(R.id.amount, it) })


            // By default a tap opens the material selector; the listener is replaced further down
            // once a material is chosen.
            holder.itemMaterialField.actualField.setOnClickListener {
                val intent = Intent(globalContext, MaterialSelectorActivity::class.java)
                // The extras let the result handler find this view by id, the row by index, and
                // the current choice.
                intent.putExtra("view_identifier", this@ProjectMaterial.id)
                intent.putExtra("row_index", position)
                intent.putExtra("selected_item", notedMaterial.material)


                // Starting from the fragment sends the result to that fragment; otherwise the
                // activity is started from globalContext. Both use the SELECTED_MATERIALS request
                // code.
                if (fragmentContext is HourRegistrationFragment){
                    fragmentContext.startActivityForResult(
                        intent,
                        SharedPreferenceHelper.SELECTED_MATERIALS
                    )
                } else {
                    globalContext.startActivityForResult(
                        intent,
                        SharedPreferenceHelper.SELECTED_MATERIALS
                    )
                }

            }
            // A chosen material shows its description, with a delete icon at the end of the field.
            if (selectedItem != null) {
                holder.itemMaterialField.setText(selectedItem.description.string)
                holder.itemMaterialField.actualField.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_delete,
                    0
                )


                // The row to remove is read from holder.adapterPosition when the dialog is
                // confirmed, not from the bound position.
                holder.itemMaterialField.actualField.setOnClickListener {
                    DialogHelper.showAlertDialog("Wil je dit item verwijderen?",
                    DialogInterface.OnClickListener { di, i ->
                        this@ProjectMaterial.removeRow(holder.adapterPosition)
                    }, null)
                }
            }



        }

        override fun getItemCount(): Int {
            return projectMaterials.size
        }
    }

}
