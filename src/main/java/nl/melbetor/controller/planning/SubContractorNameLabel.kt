/*
 * Maps a subcontractor to its name string for display.
 */
package nl.melbetor.controller.planning

import nl.melbetor.model.SubContractor

object SubContractorNameLabel : (SubContractor) -> CharSequence {
    override fun invoke(subContractor : SubContractor) = subContractor.name.string
}
