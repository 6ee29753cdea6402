/*
 * Shows an editable list of HourCodePair rows in an inflated hour_info_view layout, with a
 * RecyclerView for the rows and an add-line button. Every change to the list, whether through the
 * hourInfos setter, the button, addEmptyFields or removeField, ends in refreshRecyclerView, which
 * hands the current list to a fresh HourAdapter.
 */
package nl.melbetor.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nl.melbetor.R
import nl.melbetor.controller.hourregistration.HourAdapter
import nl.melbetor.helper.DataStorage
import nl.melbetor.model.HourRegistration
import nl.alverex.wemalibrary.globalContext

class HourInfo(context: Context, attrs: AttributeSet?= null) :
    LinearLayoutCompat(context, attrs) {
    private var titleView: TextView? = null
    private var hourInfoList: RecyclerView? = null
    private var addLineButton : LinearLayout? = null

    /**
     * The setter stores the given list itself, not a copy, so rows added or removed later also
     * change the caller's list. No adapter is attached until this setter or another change runs.
     */
    var hourInfos = mutableListOf<HourRegistration.HourCodePair>()
        set(value) {
            field = value
            refreshRecyclerView()
        }
    private val codeListEntryNames = mutableListOf<String>()


    init {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        //each code list entry is shown as its code with the description on the next line
        for (entry in DataStorage.code_list_entries){
            codeListEntryNames.add("${entry.code.string}\n${entry.description.string}")
        }

        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.hour_info_view, this)

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        titleView = findViewById(R.id.title)
        hourInfoList = findViewById(R.id.hour_info_list)
        addLineButton = findViewById(R.id.line)
        // Does the same as addEmptyFields: it appends a blank pair and rebuilds the list.
        addLineButton!!.setOnClickListener {
            this.hourInfos.add(HourRegistration.HourCodePair())
            refreshRecyclerView()

        }
    }

    fun addEmptyFields() {
        this.hourInfos.add(HourRegistration.HourCodePair())
        refreshRecyclerView()
    }

    fun removeField(row: Int) {
        // row must be between 0 and size minus 1, otherwise removeAt throws.
        hourInfos.removeAt(row)
        refreshRecyclerView()
    }

    /**
     * A new layout manager and HourAdapter are set, so every row is bound again.
     */
    private fun refreshRecyclerView(){
        hourInfoList!!.layoutManager = LinearLayoutManager(globalContext)
        hourInfoList!!.adapter = HourAdapter(hourInfos, false)
    }
}
