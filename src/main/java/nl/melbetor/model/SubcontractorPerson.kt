/*
 * Pairs a read-only id with a read-only name, both starting empty.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class SubcontractorPerson {
    val _id: String = ""
    val name: DefaultData = DefaultData()

}
