/*
 * Holds a reduced, fully mutable work order for extra hours: id, project, location, description,
 * closing flag, rate group and code.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class WorkOrderForExtraHours {
    var _id: String = ""
    var project: ExtraHoursProject = ExtraHoursProject()
    var address: DefaultData = DefaultData()
    var zipcode: DefaultData = DefaultData()
    var place: DefaultData = DefaultData()
    var description: DefaultData = DefaultData()
    var can_close: Boolean = false
    var hour_reg_rate_group: String = ""
    var code: DefaultData = DefaultData()
}
