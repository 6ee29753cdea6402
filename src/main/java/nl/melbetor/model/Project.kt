/*
 * Holds a project's id, internal number, name and customer, each starting as an empty value.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class Project {

    val _id: String = ""
    var project_number_intern: DefaultData = DefaultData()
    val name: DefaultData = DefaultData()
    val customer_data: Customer = Customer()

}
