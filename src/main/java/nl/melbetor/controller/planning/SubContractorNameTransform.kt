/*
 * Returns a subcontractor's name string, the same as SubContractorNameLabel does.
 */
package nl.melbetor.controller.planning

import nl.melbetor.model.SubContractor

object SubContractorNameTransform : (SubContractor) -> CharSequence {
    override fun invoke(subContractor : SubContractor) = subContractor.name.string
}
