/*
 * Holds a material's id with DefaultData for article number, description and price, and only price
 * can be reassigned.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class Material {

    val _id: String = ""
    val article_number: DefaultData = DefaultData()
    val description: DefaultData = DefaultData()
    var price: DefaultData = DefaultData()
}
