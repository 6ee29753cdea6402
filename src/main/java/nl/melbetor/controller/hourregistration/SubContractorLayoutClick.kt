/*
 * Opens the subcontractor screen for a result. The fragment's current subcontractor selection is
 * sent along as a JSON string under the "selectedItems" extra.
 */
package nl.melbetor.controller.hourregistration

import android.content.Intent

import com.google.gson.Gson

import nl.melbetor.controller.hourregistration.subcontractor.SubcontractorScreen
import nl.alverex.wemalibrary.globalContext

class SubContractorLayoutClick(private val fragment: HourRegistrationFragment) : () -> Unit {
    override fun invoke() {
        // Request code 200 is handed back in the fragment's onActivityResult, and the result must
        // be matched against that number there.
        fragment.startActivityForResult(
            Intent(globalContext, SubcontractorScreen::class.java)
                .putExtra(
                    "selectedItems",
                    Gson().toJson(fragment.selectedSubContractors)
                ),
            200
        )
    }
}
