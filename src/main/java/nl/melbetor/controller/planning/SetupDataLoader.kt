/*
 * Requests the employee's work orders and hands the response to SetupDataResultHandler.
 */
package nl.melbetor.controller.planning

import nl.melbetor.api.Api

class SetupDataLoader(private val screen: HourRegistrationScreen) : () -> Unit {
    override fun invoke() {
        Api.getAllWorkOrdersForEmployee(SetupDataResultHandler(screen))
    }

}
