/*
 * Fragment that lists history weeks through WeekAdapter and keeps them current. Every onResume
 * calls refreshData, which shows a progress dialog, reloads all work orders through Api and then
 * rebuilds the list; pull-to-refresh runs the same path. setupList reads the shared history in
 * DataStorage, so it has to run after the load callback has replaced that data.
 */
package nl.melbetor.controller.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.helper.DataStorage
import nl.alverex.wemalibrary.ApplicationFragment
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.globalContext

class WeekOverview : ApplicationFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.history_overview,
            null
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            .setOnRefreshListener {
                refreshData()
            }

        // Builds the list at once from history already loaded, so rows appear before the reload
        // started in onResume finishes.
        if (!DataStorage.work_order_data.data.history.isEmpty()) {
            setupList()
        }
    }

    private fun refreshData() {
        DialogHelper.showProgressDialog()

        Api.getAllWorkOrdersForEmployee {
            // The callback can arrive after the fragment has been detached; without this check
            // requireView would throw.
            if (isAdded) {
                DialogHelper.hideProgressDialog()
                setupList()

                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                    .isRefreshing = false
            }
        }
    }

    private fun setupList() {
        if (DataStorage.work_order_data.data.history.isEmpty()) {
            requireView().findViewById<View>(R.id.placeholder)
                .visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.placeholder).visibility = View.GONE
            // A fresh WeekAdapter is set on each call because that adapter reads the shared
            // history live and is never notified of changes.
            val layoutManager = LinearLayoutManager(globalContext)
            requireView().findViewById<RecyclerView>(R.id.history_list)
                .layoutManager = layoutManager
            requireView().findViewById<RecyclerView>(R.id.history_list).adapter =
                WeekAdapter()
        }
    }

    override fun onResume() {
        super.onResume()

        refreshData()
    }
}
