/*
 * Sets up the main screen: the navigation host, the bottom bar, and several background API calls.
 * Conditions not yet marked checked in SharedPreferenceHelper are shown in an AVG dialog. The
 * employee id and the Firebase push token are sent to the device profile. Each time the screen
 * resumes, the inbox is reloaded and the inbox tab gets a badge view if any item is unread.
 * setBadgeAt and removeBadgeAt form a pair, because both rely on the badge being the tab item's
 * last child.
 */
package nl.melbetor.controller

import android.os.Bundle
import android.view.LayoutInflater
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.DeviceProfileHelper
import nl.melbetor.helper.SharedPreferenceHelper
import nl.melbetor.helper.AvgHelper
import nl.melbetor.helper.navController

class MainActivity : OCBActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // This sets the shared navController property from the helper package. The !! means the
        // layout must contain the main_fragment host, or onCreate throws.
        navController = NavHostFragment.findNavController(
                supportFragmentManager.findFragmentById(R.id.main_fragment)!!
        )

        navController.addOnDestinationChangedListener { controller, destination, arguments ->
        }

        // Tab selection and navigation in the bottom bar both go through this same controller.
        NavigationUI.setupWithNavController(
            findViewById<BottomNavigationView>(R.id.navigation),
            navController
        )

        Api.getAllSubContractors {}

         Api.getAvgConditions {
             // Only conditions whose id is not marked checked are collected. For example, three
             // conditions with one checked give a dialog with two, and if none are unchecked no
             // dialog is shown.
             if (it.data != null && it.data!!.dataItems.isNotEmpty()) {
                 val avgSelection = ArrayList<AvgHelper.AvgModel.Data.Avg>()
                 it.data!!.dataItems.forEach {
                     if (!SharedPreferenceHelper.hasChecked(it.id)) {
                         avgSelection.add(it)
                     }
                 }

                 if (avgSelection.size > 0) {
                     AvgHelper.showAvgDialog(avgSelection) {

                     }
                 }
             }
        }

        // The !! requires a stored employee. SplashScreenActivity starts this screen only after
        // getEmployee returned non-null.
        DeviceProfileHelper.appendUserId(SharedPreferenceHelper.getEmployee()!!._id) {

        }

        /// Push notifications subscribe
        FirebaseMessaging.getInstance().subscribeToTopic("all");
        // A failed task or one without a token sends nothing.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->

            val token = if (task.isSuccessful) task.result?.token else null
            if (token != null) {
                DeviceProfileHelper.appendPushToken(token) { }
            }
        }
    }

    private fun setBadgeAt(index: Int) {
        val bottomNavigationView: BottomNavigationView = findViewById(R.id.navigation)
        val v: BottomNavigationItemView? = (bottomNavigationView.getChildAt(0) as BottomNavigationMenuView).getChildAt(index) as BottomNavigationItemView
        if (v != null) {
            // An item with exactly two children has no badge yet, so repeated calls add at most
            // one badge view.
            if (v.childCount == 2) {
                LayoutInflater.from(this)
                    .inflate(R.layout.bottombar_badge, bottomNavigationView, false)
                    ?.also {
                        v.addView(it)
                    }
            }
        }
    }

    fun removeBadgeAt(index: Int) {
        val bottomNavigationView: BottomNavigationView = findViewById(R.id.navigation)

        val v: BottomNavigationItemView? =
            (bottomNavigationView.getChildAt(0) as BottomNavigationMenuView).getChildAt(index) as BottomNavigationItemView
        if (v != null) {
            // More than two children means setBadgeAt added a badge, which is the last child and
            // is removed here.
            if (v.childCount > 2) {
                v.removeViewAt(v.childCount - 1)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        Api.getAllInboxItems {

            // DataStorage.inboxItems is read inside the callback, after the inbox request has
            // returned.
            val inbox = DataStorage.inboxItems

            // Show a badge on the inbox tab when there are unread messages
            for (item in inbox) {
                // Several unread items call setBadgeAt repeatedly, but its child-count check keeps
                // it to one badge.
                if (!item.has_read) {
                    this.setBadgeAt(3)
                }
            }
        }
    }

    override fun onBackPressed() {

        // Fragments on the activity's own back stack are popped first. The default back handling
        // runs only when none are left.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }
}
