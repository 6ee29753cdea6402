/*
 * Builds and shows Android dialogs and pickers on the shared globalContext, which each method uses
 * as the host for its dialog. Results come back through the caller's listeners, completion lambdas
 * or by writing straight into a passed EditText. One ProgressDialog is kept in the object's state:
 * showProgressDialog replaces it with a fresh one from createProgressDialog, and
 * hideProgressDialog dismisses it after a short delay on the UI thread. The date and time pickers
 * turn the chosen values into display strings, with zero-padded or unpadded numbers depending on
 * the method.
 */
package nl.alverex.wemalibrary

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.WindowManager
import android.widget.EditText

import androidx.core.view.ViewCompat

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import java.text.SimpleDateFormat
import java.util.Calendar

object DialogHelper {

    /**
     * Holds the single progress dialog shared by the show, create and hide methods; it stays null
     * until createProgressDialog runs.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Shows a dialog that the user cannot dismiss by back press or outside touch; its only button
     * opens the store listing through a market: URI.
     */
    fun showUpdateDialog() {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(
                globalContext,
                R.style.Theme_AppCompat_Light_Dialog_Alert
            )
        builder.setMessage("Er is een nieuwe versie van de app beschikbaar!")
        builder.setCancelable(false)
        builder.setPositiveButton(
            "Updaten"
        ) { _, _ ->
            val marketIntent =
                Intent(Intent.ACTION_VIEW)
            marketIntent.data =
                Uri.parse("market://details?id=com.example.customerapp")
            globalContext.startActivity(marketIntent)
        }
        // The positive button exists only once the dialog is shown, so it is looked up and
        // recoloured after show(); before API 23 the color comes from resources.getColor because
        // Context.getColor is not available there.
        val alert: AlertDialog = builder.show()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alert.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(globalContext.getColor(R.color.colorPrimary))
        } else {
            alert.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(globalContext.resources.getColor(R.color.colorPrimary))
        }

    }

    /**
     * Shows a checkbox list with every option unchecked and passes the chosen indices to
     * completionHandler only when "Kiezen" is pressed; "Annuleer" dismisses without calling it.
     */
    fun showMultiSelect(options: List<String>, completionHandler: (List<Int>) -> Unit) {
        // Indices are kept in the order they were ticked, not sorted: ticking 2 and then 0 returns
        // [2, 0].
        val itemsToReturn: ArrayList<Int> = java.util.ArrayList()
        val checkedItems = BooleanArray(options.size)
        for ((index, _) in options.withIndex()) {
            checkedItems[index] = false
        }

        val builder: androidx.appcompat.app.AlertDialog.Builder =
            androidx.appcompat.app.AlertDialog.Builder(globalContext)
        val dialog = builder
            .setMultiChoiceItems(options.toTypedArray<CharSequence>(), checkedItems,
                DialogInterface.OnMultiChoiceClickListener { dialog: DialogInterface?, which: Int, isChecked: Boolean ->
                    if (isChecked) {
                        itemsToReturn.add(which)
                    } else {
                        // Removes the index by value, so unticking option 3 drops the element 3
                        // wherever it sits in the list.
                        itemsToReturn.remove(which)
                    }
                })
            .setPositiveButton(
                "Kiezen",
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    completionHandler(itemsToReturn)
                })
            .setNegativeButton(
                "Annuleer",
                DialogInterface.OnClickListener { dialog: DialogInterface, which: Int -> dialog.dismiss() })
            .create()
        dialog.show()
    }

    /**
     * Shows nothing when options is empty; otherwise a list dialog with grey 1-pixel dividers
     * whose taps go straight to the caller's listener with the tapped index.
     */
    fun showChoiceDialog(
        options: List<String>,
        listener: DialogInterface.OnClickListener,
        title: String? = null
    ) {
        if (options.isNotEmpty()) {
            val builder = AlertDialog.Builder(globalContext)
            val dialog = builder.setItems(options.toTypedArray(), listener).create()
            val list = dialog.listView
            list.divider = ColorDrawable(Color.parseColor("#b2b2b2"))
            list.dividerHeight = 1
            if (title != null) {
                // The title is parsed as HTML, so markup inside title is rendered rather than
                // shown as text.
                dialog.setTitle(
                    Html.fromHtml("<br>$title</br>")
                )
            }
            dialog.show()
        }
    }

    /**
     * Writes the tapped option's text into editText; an empty options list shows no dialog.
     */
    fun showChoiceDialog(options: List<String>, editText: EditText, title: String? = null) {
        if (options.isNotEmpty()) {
            val builder = AlertDialog.Builder(globalContext)
            val dialog = builder.setItems(options.toTypedArray()) { _, which ->
                editText.setText(options[which])
            }.create()
            if (title != null) {
                dialog.setTitle(title)
            }
            dialog.show()
        }
    }

    /**
     * Yes/no confirmation; when no cancel listener is given, "Nee" just cancels the dialog.
     */
    fun showAlertDialog(
        title: String,
        onClickListener: DialogInterface.OnClickListener,
        onCancelClickListener: DialogInterface.OnClickListener?
    ) {
        val builder = android.app.AlertDialog.Builder(globalContext)
        builder.apply {
            setMessage(title)
            setCancelable(true)
            setPositiveButton("Ja", onClickListener)
            if (onCancelClickListener == null) {
                setNegativeButton("Nee") { dialog, _ ->
                    dialog.cancel()
                }
            } else {
                setNegativeButton("Nee", onCancelClickListener)
            }
        }
        builder.create().show()
    }

    /**
     * Same layout as showAlertDialog but with call/cancel button labels; the caller's
     * onClickListener is expected to start the call.
     */
    fun showPhoneDialog(
        title: String,
        onClickListener: DialogInterface.OnClickListener,
        onCancelClickListener: DialogInterface.OnClickListener?
    ) {
        val builder = android.app.AlertDialog.Builder(globalContext)
        builder.apply {
            setMessage(title)
            setCancelable(true)
            setPositiveButton("Bel nu", onClickListener)
            if (onCancelClickListener == null) {
                setNegativeButton("Annuleren") { dialog, _ ->
                    dialog.cancel()
                }
            } else {
                setNegativeButton("Annuleren", onCancelClickListener)
            }
        }
        builder.create().show()
    }

    fun createProgressDialog() {

        // The old instance is dropped without being dismissed before the new one is built.
        if (progressDialog != null) {
            progressDialog = null
        }
        progressDialog = ProgressDialog(globalContext, R.style.CustomAlertDialogStyle)
        progressDialog?.isIndeterminate = true
        progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
    }

    /**
     * Runs only when progressDialog exists and is not showing; if progressDialog is null the check
     * yields null, not false, and nothing is shown.
     */
    fun showProgressDialog() {
        if (progressDialog?.isShowing == false) {
            createProgressDialog()
            try {
                val loadingView = View.inflate(
                    globalContext, R.layout.custom_loading_dialog, null
                )
                // The custom layout replaces the spinner content after show(). A
                // BadTokenException, thrown when the host window is no longer valid, is caught and
                // only printed.
                progressDialog?.show()
                progressDialog?.setContentView(loadingView)
            } catch (exception: WindowManager.BadTokenException) {
                exception.printStackTrace()
            }
        }
    }

    fun hideProgressDialog() {
        if (progressDialog?.isShowing == true) {
            // Dismissal waits 150 ms. The Handler is bound to the calling thread's looper, so
            // runOnUiThread still moves the work to the UI thread.
            Handler().postDelayed({
                globalContext.runOnUiThread {
                    if (progressDialog != null && !globalContext.isFinishing) {
                        // isDestroyed exists only from API 17, so older versions skip that check
                        // and rely on isFinishing alone.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !globalContext.isDestroyed) {
                            // Only dismiss while the dialog's window is still attached
                            val window = progressDialog?.window
                            if (window != null && window.decorView != null && ViewCompat.isAttachedToWindow(window.decorView)) {
                                progressDialog?.dismiss()
                            }
                        }
                    }
                }
            }, 150)
        }
    }

    /**
     * Opens a 24-hour material time picker that starts from the time already in textView, or from
     * now, and reports the pick as "HH:mm", for example hour 9 minute 5 giving "09:05".
     */
    fun showTimeIntervalPickerView(
        textView: EditText,
        intervalMinutes: Int,
        completionHandler: (String) -> Unit
    ) {
        val mCurrentTime = Calendar.getInstance()
        mCurrentTime.timeInMillis
        // The existing text must be in HH:mm form; text that does not parse throws a
        // ParseException out of this method.
        if (textView.text.isNotEmpty()) {
            mCurrentTime.time = SimpleDateFormat("HH:mm").parse(textView.text.toString())
        }


        val mTimePicker: TimePickerDialog = TimePickerDialog.newInstance(
            { _, hourOfDay, minute, _ ->
                textView.setText(String.format("%02d:%02d", hourOfDay, minute))
                completionHandler(String.format("%02d:%02d", hourOfDay, minute))
            },
            mCurrentTime.get(Calendar.HOUR_OF_DAY),
            mCurrentTime.get(Calendar.MINUTE),
            true
        )
        mTimePicker.isThemeDark = false
        mTimePicker.accentColor = Color.parseColor("#004996")
        // Hours step by 1 and minutes by intervalMinutes, with seconds stepped by a full 60; an
        // interval of 15 allows only :00, :15, :30 and :45.
        mTimePicker.setTimeInterval(1, intervalMinutes, 60)
        mTimePicker.show(globalContext.supportFragmentManager, null)
    }

    /**
     * Opens the platform date picker on today's date and writes the pick into textView.
     */
    fun showDatePickerView(textView: EditText) {
        val myCalendar = Calendar.getInstance()

        val date =
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, monthOfYear)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // The pattern zero-pads day and month, and the month is written 1-based: day 5
                // with month index 2 becomes "05-03-" followed by the four-digit year.
                val myFormat = "dd-MM-yyyy"
                val sdf = SimpleDateFormat(myFormat)
                textView.setText(sdf.format(myCalendar.time))
            }
        DatePickerDialog(
            globalContext,
            date,
            myCalendar.get(Calendar.YEAR),
            myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * Opens a 24-hour platform time picker that starts at 00:00; theme 0 selects the default
     * dialog theme.
     */
    fun showTimePickerView(textView: EditText) {
        Calendar.getInstance()
        android.app.TimePickerDialog(
            globalContext,
            0,
            { _, hourOfDay, minute ->
                if (minute == 0) {
                    textView.setText("$hourOfDay:00")
                } else {
                    // Hour and minute are not padded: 9:05 is written "9:5", while minute 0 is
                    // special-cased to "9:00".
                    textView.setText("$hourOfDay:$minute")
                }
            },
            0,
            0,
            true
        ).show()
    }

    /**
     * Opens a date picker on myCalendar's date, or on today when it is null, and reports the pick
     * as day-month-year without padding.
     */
    fun showDatePickerView(myCalendar: Calendar?, completionHandler: (String) -> Unit) {
        if (myCalendar == null) {
            val calendar = Calendar.getInstance()
            val date =
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    calendar.set(Calendar.YEAR, year)
                    calendar.set(Calendar.MONTH, monthOfYear)
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    // Calendar.MONTH is zero-based, hence the +1: day 5 with month index 2 gives
                    // "5-3-" followed by the year.
                    val finalString = "${calendar.get(Calendar.DAY_OF_MONTH)}-${calendar.get(Calendar.MONTH) + 1}-${calendar.get(Calendar.YEAR)}"
                    completionHandler(finalString)
                }
            DatePickerDialog(
                globalContext,
                date,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        } else {
            // The caller's calendar is changed in place, so it keeps the picked date after the
            // dialog closes.
            val date =
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    myCalendar.set(Calendar.YEAR, year)
                    myCalendar.set(Calendar.MONTH, monthOfYear)
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                    val finalString = "${myCalendar.get(Calendar.DAY_OF_MONTH)}-${myCalendar.get(Calendar.MONTH) + 1}-${myCalendar.get(Calendar.YEAR)}"
                    completionHandler(finalString)
                }
            DatePickerDialog(
                globalContext,
                date,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

    }

    /**
     * Chains two dialogs: picking a date opens a time picker that starts at 00:00, and only the
     * time pick writes the combined text into textView.
     */
    fun showDateTimePickerView(textView: EditText) {
        val myCalendar = Calendar.getInstance()

        val date =
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, monthOfYear)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                android.app.TimePickerDialog(
                    globalContext,
                    0,
                    { _, hourOfDay, minute ->
                        if (minute == 0) {
                            // The result has the form "H:mm D-M-YYYY" with no padding on the date;
                            // hour 14 and minute 0 on day 5 with month index 2 give "14:00 5-3-"
                            // followed by the year.
                            textView.setText("$hourOfDay:00 ${myCalendar.get(Calendar.DAY_OF_MONTH)}-${myCalendar.get(Calendar.MONTH) + 1}-${myCalendar.get(Calendar.YEAR)}")
                        } else {
                            textView.setText("$hourOfDay:$minute ${myCalendar.get(Calendar.DAY_OF_MONTH)}-${myCalendar.get(Calendar.MONTH) + 1}-${myCalendar.get(Calendar.YEAR)}")
                        }
                    },
                    0,
                    0,
                    true
                ).show()
            }
        DatePickerDialog(
            globalContext,
            date,
            myCalendar.get(Calendar.YEAR),
            myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }
}
