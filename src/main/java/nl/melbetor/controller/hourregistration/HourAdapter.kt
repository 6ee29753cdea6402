package nl.melbetor.controller.hourregistration

import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import nl.melbetor.R
import nl.melbetor.helper.DataStorage
import nl.melbetor.model.HourRegistration
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.globalContext

/**
 * Rows edit codeList in place, so the caller sees every change, and disableClicks hides all
 * editing.
 */
class HourAdapter( var codeList: MutableList<HourRegistration.HourCodePair>, var disableClicks : Boolean): RecyclerView.Adapter<HourAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val inflater = globalContext.layoutInflater
        val v = inflater.inflate(R.layout.hour_info_item, parent, false)

        return ViewHolder(v)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Shows the string of the code-list entry whose _id matches the pair's code, or null when
        // nothing matches.
        holder.itemView.findViewById<EditText>(R.id.code_btn).setText(
            DataStorage.code_list_entries.find { it._id == codeList[holder.adapterPosition].code }?.code?.string
        )

        holder.itemView.findViewById<EditText>(R.id.time).setText(codeList[holder.adapterPosition].value)

        if(!disableClicks) {
            holder.itemView.findViewById<EditText>(R.id.code_btn).setOnClickListener {
                DialogHelper.showChoiceDialog(
                    DataStorage.code_list_entries.map { it.code.string + "\n" + it.description.string }.toMutableList(),
                    { di, i ->
                        //Update the current item
                        codeList[holder.adapterPosition].code = DataStorage.code_list_entries.get(i)._id
                        //Update the entire list after changes
                        notifyDataSetChanged()
                    })
            }
        }

        // An empty value marks a row that still needs a time, so its field opens the time picker;
        // a filled row offers deletion instead.
        if(codeList[position].value != "") {
            //Add the delete button to the item
            if(!disableClicks) {
                // Listeners are set again on every bind because views are recycled, and the
                // drawable has to be cleared on the other branch as well.
                holder.itemView.findViewById<EditText>(R.id.time)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_delete, 0)

                holder.itemView.findViewById<EditText>(R.id.time).setOnClickListener {
                    DialogHelper.showAlertDialog("Wil je dit item verwijderen?", { dialogInterface: DialogInterface, i: Int ->
                        //Remove item at index
                        codeList.removeAt(holder.adapterPosition)
                        //Add automatically an empty one again
                        if (codeList.count() == 0) {
                            // Keeps at least one empty row, so the list never ends up with nothing
                            // to tap.
                            codeList.add(HourRegistration.HourCodePair())
                        }
                        //Update the entire list after the removal
                        notifyDataSetChanged()
                    }, null)
                }
            }
        }else{
            if(!disableClicks) {
                //Made the drawable empty if you want to make an new entry
                holder.itemView.findViewById<EditText>(R.id.time)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)

                //Add the showTimeIntervalPickerView to set the correct time
                holder.itemView.findViewById<EditText>(R.id.time).setOnClickListener {
                    // Offers times in 15-minute steps.
                    showTimeIntervalPickerView(holder.itemView.findViewById<EditText>(R.id.time), 15) { time ->
                        codeList[holder.adapterPosition].value = time
                        //Update the view after changed
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return codeList.count()
    }

    fun showTimeIntervalPickerView(textView: EditText, intervalMinutes: Int, completionHandler: (time: String) -> Unit) {
        val now = Calendar.getInstance()
        now.timeInMillis
        //Parse the fetched layout item
        if(textView.text.length > 0) {
            // Starts the picker at the field's current "HH:mm" time, for example "07:45", or at
            // midnight when the field is empty.
            now.time = SimpleDateFormat("HH:mm").parse(textView.text.toString())
        }else{
            now.time = SimpleDateFormat("HH:mm").parse("00:00")
        }

        val timePickerDialog = TimePickerDialog.newInstance(
            {
                    view, hour, minute, second ->
                textView.setText(String.format("%02d:%02d", hour, minute))
                //Return the value to the completion handler
                completionHandler(String.format("%02d:%02d", hour, minute))
            },
            now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true)

        timePickerDialog.setThemeDark(false)
        timePickerDialog.setAccentColor(Color.parseColor("#004996"))
        // Allows every hour, only minutes that are multiples of intervalMinutes, and seconds fixed
        // by the 60 step. For example, 15 gives minutes 00, 15, 30 and 45.
        timePickerDialog.setTimeInterval(
            1, intervalMinutes,
            60
        )
        timePickerDialog.show(globalContext.supportFragmentManager, null)
    }
}
