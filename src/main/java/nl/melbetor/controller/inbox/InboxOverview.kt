/*
 * Lists inbox messages grouped by day. It uses DataStorage.inboxItems directly when that list
 * already holds items, and otherwise fetches them through Api.getAllInboxItems; pull-to-refresh
 * fetches again. setupList regroups the items into InboxDay entries for InboxAdapter, or shows a
 * placeholder when there are none. onResume rebuilds the list once an adapter is attached, and it
 * clears the inbox badge on MainActivity when no item is unread.
 */
package nl.melbetor.controller.inbox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.controller.MainActivity
import nl.melbetor.helper.DataStorage
import nl.melbetor.model.Inbox
import nl.melbetor.model.InboxDay
import nl.alverex.wemalibrary.ApplicationFragment
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.toReadableDate

class InboxOverview : ApplicationFragment() {

    /**
     * Reused across rebuilds: setupList clears and refills it, then passes the same list to a new
     * InboxAdapter.
     */
    var groupedList = mutableListOf<InboxDay>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.inbox_overview, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (DataStorage.inboxItems.isNotEmpty()) {
            setupList()
        } else {
            refreshData()
        }

        this.view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)!!.setOnRefreshListener { refreshData() }
    }

    private fun refreshData() {
        Api.getAllInboxItems {
            // The callback can arrive after the fragment is detached. isAdded skips the view work
            // in that case, because view would be null and the !! calls would throw.
            if (isAdded) {
                view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)!!.isRefreshing = false
                setupList()
            }
        }
    }

    private fun setupList() {
        if (DataStorage.inboxItems.isEmpty()) {
            view?.findViewById<View>(R.id.placeholder)!!.visibility = View.VISIBLE
            view?.findViewById<RecyclerView>(R.id.inbox_list)!!.visibility = View.GONE

        } else {
            view?.findViewById<View>(R.id.placeholder)!!.visibility = View.GONE
            view?.findViewById<RecyclerView>(R.id.inbox_list)!!.visibility = View.VISIBLE

            val layoutmanager = LinearLayoutManager(globalContext, LinearLayoutManager.VERTICAL, false)
            view?.findViewById<RecyclerView>(R.id.inbox_list)!!.layoutManager = layoutmanager

            // Group the inbox items per day
            groupedList.clear()
            var currentInboxDay = InboxDay()
            // An item joins an existing day when toReadableDate of its timestamp matches that of a
            // group's date. A match appends it to currentInboxDay, the group created last, found
            // by its raw date string. For example, three items from day A followed by one from day
            // B give groups A with 3 items and B with 1.
            for (inbox in DataStorage.inboxItems) {
                if (groupedList.firstOrNull { it.date.toReadableDate() == inbox.time_created.string.toReadableDate() } != null) {
                    groupedList.firstOrNull { it.date == currentInboxDay.date }!!.inboxItems.add(inbox)
                } else {
                    currentInboxDay = InboxDay()
                    currentInboxDay.date = inbox.time_created.string
                    currentInboxDay.inboxItems.add(inbox)
                    groupedList.add(currentInboxDay)
                }
            }
            view?.findViewById<RecyclerView>(R.id.inbox_list)!!.adapter = InboxAdapter(groupedList)
        }
    }

    override fun onResume() {
        super.onResume()
        // setupList sets the adapter only when items exist, so this rebuild runs only after a
        // non-empty list has been shown.
        if (view?.findViewById<RecyclerView>(R.id.inbox_list)!!.adapter != null) {
            setupList()
        }

        var unreadItem: Inbox? = null
        for (item in DataStorage.inboxItems) {
            if (!item.has_read) {
                unreadItem = item
                break
            }
        }
        // An empty DataStorage.inboxItems also leaves unreadItem null, so the badge at index 3 is
        // removed in that case too. globalContext must be the MainActivity for the cast to
        // succeed.
        if (unreadItem == null) {
            (globalContext as MainActivity).removeBadgeAt(3)
        }
    }
}
