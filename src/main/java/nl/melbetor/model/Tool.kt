/*
 * Holds a tool's id, code and description, with price as the only field that can be reassigned.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class Tool {
    val _id: String = ""
    val code: DefaultData = DefaultData()
    val description: DefaultData = DefaultData()

    var price: DefaultData = DefaultData()

}
