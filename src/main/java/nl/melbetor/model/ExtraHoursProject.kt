/*
 * A project entry holding an id, an internal project number and its Customer.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class ExtraHoursProject {
    var _id:String="";
    var project_number_intern: DefaultData=DefaultData()
    var customer: Customer= Customer()
}
