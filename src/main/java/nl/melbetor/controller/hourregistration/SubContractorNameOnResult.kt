/*
 * Takes one subcontractor and returns its name string, typed as a CharSequence.
 */
package nl.melbetor.controller.hourregistration

import nl.melbetor.model.SubContractor

class SubContractorNameOnResult : (SubContractor) -> CharSequence {
    override fun invoke(subContractor: SubContractor): CharSequence {
        return subContractor.name.string
    }
}
