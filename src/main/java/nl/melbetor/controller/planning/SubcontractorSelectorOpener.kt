/*
 * Starts SubcontractorScreen for a result with request code 200. It passes the screen's current
 * selectedSubContractors, serialised with Gson, under the "selectedItems" extra.
 */
package nl.melbetor.controller.planning

import android.content.Intent

import com.google.gson.Gson

import nl.melbetor.controller.hourregistration.subcontractor.SubcontractorScreen
import nl.alverex.wemalibrary.globalContext

/**
 * Select the subcontractor of a hour reg.
 */
class SubcontractorSelectorOpener(private val screen: HourRegistrationScreen) : () -> Unit {
    override fun invoke() {
        screen.startActivityForResult(Intent(globalContext, SubcontractorScreen::class.java)
                .putExtra("selectedItems", Gson().toJson(screen.selectedSubContractors)),
                200)
    }
}
