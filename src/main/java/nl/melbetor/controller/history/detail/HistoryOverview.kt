/*
 * Activity that shows one history week day by day and, while the week can still be confirmed, lets
 * the user submit its hours. The week comes from DataStorage.passedIntentData on first start. It
 * is looked up again by week and year after a refresh, on every resume and after recreation, so
 * the screen shows the newest copy of that week in the shared history. The list is built from
 * weekData through HistoryDayAdapter, so weekData must be updated before setupList runs.
 */
package nl.melbetor.controller.history.detail

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.helper.DataStorage
import nl.melbetor.model.WeekState
import nl.alverex.wemalibrary.ApplicationActivity
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.SUCCESS
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.showDelayedSnackbar

class HistoryOverview : ApplicationActivity() {
    /**
     * Set from passedIntentData (or from the saved week on recreation) in onCreate, then swapped
     * for the matching entry in history on each refresh or resume.
     */
    lateinit var weekData : WeekState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.history_overview)

        // Throws a ClassCastException unless the caller stored a WeekState; WeekAdapter does so
        // before starting this screen. A row opened here stores its Planning there, so when the
        // screen is recreated its week is found again from the saved week and year.
        weekData = savedInstanceState?.let { state ->
            DataStorage.work_order_data.data.history.find { it.week == state.getInt("week") && it.year == state.getInt("year") }
        } ?: DataStorage.passedIntentData as WeekState

        setupToolbar(findViewById(R.id.toolbar))
        setTitle("")
        showBackButton()

        findViewById<TextView>(R.id.inbox_title)
            .visibility = View.GONE

        // The confirm button is shown only for weeks with can_confirm set. Its handler sends the
        // week's start and end dates to Api.confirmMany and closes the screen once the call
        // returns.
        if (weekData.can_confirm) {
            findViewById<Button>(R.id.note_hours_btn)
                .visibility = View.VISIBLE

            findViewById<Button>(R.id.note_hours_btn).setOnClickListener {
                DialogHelper.showProgressDialog()

                Api.confirmMany(weekData.start_date, weekData.end_date) {
                    DialogHelper.hideProgressDialog()

                    findViewById<Button>(R.id.note_hours_btn).visibility = View.GONE

                    showDelayedSnackbar("Uren ingestuurd", SUCCESS)

                    finish()
                }
            }
        }

        findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            .setOnRefreshListener {
                refreshData()
            }
        // The empty check looks at the whole history, not at this week's days.
        if (!DataStorage.work_order_data.data.history.isEmpty()) {
            setupList()
        }
    }

    private fun refreshData() {
        Api.getAllWorkOrdersForEmployee {

            val currentWeek =
                DataStorage.work_order_data.data.history.find { it.week == weekData.week && it.year == weekData.year }
            // If the week is no longer in the reloaded history, the previous weekData is kept and
            // shown again.
            if (currentWeek != null) {
                weekData = currentWeek
            }

            setupList()

            findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                .isRefreshing = false
        }
    }

    private fun setupList() {
        if (DataStorage.work_order_data.data.history.isEmpty()) {
            findViewById<View>(R.id.placeholder).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.placeholder).visibility = View.GONE
            // The third argument reverses the layout, so days[0] is placed at the bottom and later
            // days stack above it.
            val layoutManager = LinearLayoutManager(globalContext, RecyclerView.VERTICAL, true)
            layoutManager.stackFromEnd = true
            findViewById<RecyclerView>(R.id.history_list).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.history_list).adapter = HistoryDayAdapter(weekData)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate to find this week again in history.
        outState.putInt("week", weekData.week)
        outState.putInt("year", weekData.year)
    }

    override fun onResume() {
        super.onResume()

        // Uses whatever history is stored now, without calling Api. On first start this builds the
        // list again after onCreate already did.
        val currentWeek =
            DataStorage.work_order_data.data.history.find { it.week == weekData.week && it.year == weekData.year }
        if (currentWeek != null) {
            weekData = currentWeek
        }

        setupList()
    }
}
