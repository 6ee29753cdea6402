/*
 * Shows an employee's planning in one list with three tabs: normal work orders, recurring work
 * orders and finished weeks. Data comes from Api.getAllWorkOrdersForEmployee and is read back
 * through DataStorage.work_order_data. The fields workOrderItems and recurringItems copy the
 * normal and recurring lists. Each setup method rebuilds the shared RecyclerView and rebinds the
 * shared pull-to-refresh so that it reloads the tab being shown. A logout button asks for
 * confirmation, clears the stored session and returns to LoginActivity.
 */
package nl.melbetor.controller.planning

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging

import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.controller.LoginActivity
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.SharedPreferenceHelper
import nl.melbetor.model.Planning
import nl.melbetor.model.WeekState
import nl.melbetor.model.WorkOrder
import nl.alverex.wemalibrary.ApplicationFragment
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.SUCCESS
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.showSnackbar

class WorkOrderOverview : ApplicationFragment() {
    var workOrderItems : List<Planning> = arrayListOf()
    var recurringItems : List<WorkOrder> = arrayListOf()
    var doneItems : List<WeekState> = arrayListOf()
    /**
     * Choice labels for the logout dialog; the list order is the index the dialog callback
     * receives, so 0 must stay the logout entry and 1 the cancel entry.
     */
    var options = mutableListOf(
        "Uitloggen",
        "Annuleren"
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.workorder_overview, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first load shows the normal tab, matching the tab at position 0, and stamps the
        // current date header.
        Api.getAllWorkOrdersForEmployee {
            // The callback can arrive after the fragment is detached, so the view is touched only
            // while it is still added.
            if (isAdded) {
                requireView().findViewById<TextView>(R.id.current_date).text =
                    DataStorage.work_order_data.data.current_date
                workOrderItems = DataStorage.work_order_data.data.normal
                recurringItems = DataStorage.work_order_data.data.recurring

                setupWorkOrderList()
            }
        }

        // Tab positions map to data sets: 0 is normal, 1 is recurring and 2 is finished; any other
        // position does nothing.
        requireView().findViewById<TabLayout>(R.id.workorder_navigation).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when(tab?.position) {
                    0 -> {
                        setupWorkOrderList()
                    }
                    1 -> {
                        setupRecurringList()
                    }
                    2 -> {
                        setupDoneList()
                    }
                }
            }

            // Reselecting the open tab does not reload it; only switching tabs rebuilds the list.
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })

        requireView().findViewById<TextView>(R.id.logout_btn).setOnClickListener {
            // Index 0 logs out and index 1 just closes the dialog.
            DialogHelper.showChoiceDialog(options, { dialog,i ->
                when(i) {
                    0 -> {
                        // The logout request is fired with an empty callback and not awaited, so
                        // local cleanup and navigation go ahead whatever the server answers.
                        Api.logout {  }
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("all")
                        // The stored profile and the logged-user key are cleared before
                        // LoginActivity starts.
                        SharedPreferenceHelper.saveProfile(null)
                        SharedPreferenceHelper.savePreferenceString("logged_user", "")
                        showSnackbar("U bent uitgelogd", SUCCESS)
                        startActivity(Intent(globalContext, LoginActivity::class.java))
                        // Finishes the hosting activity so that back navigation does not return to
                        // this overview after logout.
                        globalContext.finish()
                    }
                    1 -> {
                        dialog.dismiss()
                    }
                }
            }, "Wilt u uitloggen?")
        }
    }

    /**
     * Unlike the other two tabs, this one reads the finished list straight from DataStorage rather
     * than from a field.
     */
    fun setupDoneList() {
        if (isAdded) {
            // SwipeRefreshLayout keeps one listener, so setting it here replaces whatever tab
            // registered before; a pull then reloads and redraws this tab.
            requireView().findViewById<SwipeRefreshLayout>(R.id.item_overview_refresh).setOnRefreshListener {
                Api.getAllWorkOrdersForEmployee {
                    // The refresh result is stored in DataStorage first, because this method and
                    // the date header read from there.
                    DataStorage.work_order_data = it
                    if (isAdded) {
                        workOrderItems = DataStorage.work_order_data.data.normal
                        recurringItems = DataStorage.work_order_data.data.recurring

                        setupDoneList()
                    }
                }
            }
            requireView().findViewById<RecyclerView>(R.id.item_list).layoutManager =
                LinearLayoutManager(context)

            // An empty list shows the no-results view, and a non-empty list hides it.
            if (DataStorage.work_order_data.data.finished.isEmpty()) {
                requireView().findViewById<View>(R.id.item_overview_no_results).visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.item_overview_no_results).visibility = View.GONE
            }
            requireView().findViewById<RecyclerView>(R.id.item_list).adapter = DoneAdapter(
                DataStorage.work_order_data.data.finished
            )
            // Stops the refresh spinner once the list has been rebuilt, whether this call came
            // from a pull or a tab switch.
            requireView().findViewById<SwipeRefreshLayout>(R.id.item_overview_refresh).isRefreshing = false
        }
        // Runs even when the fragment is not added, so a progress dialog is not left open after a
        // late callback.
        DialogHelper.hideProgressDialog()
    }
    fun setupWorkOrderList() {
        if (isAdded) {
            // Rebinds pull-to-refresh to reload this tab and also refresh the date header.
            requireView().findViewById<SwipeRefreshLayout>(R.id.item_overview_refresh).setOnRefreshListener {
                Api.getAllWorkOrdersForEmployee {
                    DataStorage.work_order_data = it
                    if (isAdded) {
                        requireView().findViewById<TextView>(R.id.current_date).text =
                            DataStorage.work_order_data.data.current_date
                        workOrderItems = DataStorage.work_order_data.data.normal
                        recurringItems = DataStorage.work_order_data.data.recurring

                        setupWorkOrderList()
                    }
                }
            }
            // A new layout manager and a new adapter are created on every call, so the list always
            // starts from the current data.
            requireView().findViewById<RecyclerView>(R.id.item_list).layoutManager =
                LinearLayoutManager(context)

            // Uses the workOrderItems field, so callers must update it before calling, as the load
            // callbacks do.
            if (workOrderItems.isEmpty()) {
                requireView().findViewById<View>(R.id.item_overview_no_results).visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.item_overview_no_results).visibility = View.GONE
            }
            requireView().findViewById<RecyclerView>(R.id.item_list).adapter = WorkOrderAdapter(
                workOrderItems
            )
            requireView().findViewById<SwipeRefreshLayout>(R.id.item_overview_refresh).isRefreshing = false
        }
        DialogHelper.hideProgressDialog()
    }

    fun setupRecurringList() {
        if (isAdded) {
            // Same refresh pattern as the normal tab, but the pull redraws the recurring list.
            requireView().findViewById<SwipeRefreshLayout>(R.id.item_overview_refresh).setOnRefreshListener {
                Api.getAllWorkOrdersForEmployee {
                    DataStorage.work_order_data = it
                    if (isAdded) {
                        requireView().findViewById<TextView>(R.id.current_date).text =
                            DataStorage.work_order_data.data.current_date
                        workOrderItems = DataStorage.work_order_data.data.normal
                        recurringItems = DataStorage.work_order_data.data.recurring

                        setupRecurringList()
                    }
                }
            }
            requireView().findViewById<RecyclerView>(R.id.item_list).layoutManager =
                LinearLayoutManager(context)

            // Uses the recurringItems field, which each load callback updates before calling this.
            if (recurringItems.isEmpty()) {
                requireView().findViewById<View>(R.id.item_overview_no_results).visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.item_overview_no_results).visibility = View.GONE
            }
            
            requireView().findViewById<RecyclerView>(R.id.item_list).adapter = RecurringAdapter(recurringItems)
            requireView().findViewById<SwipeRefreshLayout>(R.id.item_overview_refresh).isRefreshing = false
        }
        DialogHelper.hideProgressDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 200 with a returned intent triggers a reload; results without data are
        // ignored.
        if (requestCode == 200 && data != null) {
            // Reloads all data, then rebuilds only the tab that is selected, so the user stays on
            // the tab they had open.
            Api.getAllWorkOrdersForEmployee {
                if (isAdded) {
                    requireView().findViewById<TextView>(R.id.current_date).text =
                        DataStorage.work_order_data.data.current_date
                    workOrderItems = DataStorage.work_order_data.data.normal
                    recurringItems = DataStorage.work_order_data.data.recurring

                    // Reload the list of the tab that is currently shown
                    when(requireView().findViewById<TabLayout>(R.id.workorder_navigation).selectedTabPosition) {
                        0 -> {
                            setupWorkOrderList()
                        }
                        1 -> {
                            setupRecurringList()
                        }
                        2 -> {
                            setupDoneList()
                        }
                    }
                }
            }
        }
    }
}
