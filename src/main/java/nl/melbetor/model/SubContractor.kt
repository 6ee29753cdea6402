/*
 * Pairs a subcontractor id with its name, and both can be reassigned.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class SubContractor {

    var _id: String = ""
    var name: DefaultData = DefaultData()
}
