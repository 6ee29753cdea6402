/*
 * Requests the employee's work orders and hands the response to UpdateWithClosingResultHandler.
 */
package nl.melbetor.controller.planning

import nl.melbetor.api.Api

class UpdateWithClosingLoader(private val screen: HourRegistrationScreen) : () -> Unit {
    override fun invoke() {
        Api.getAllWorkOrdersForEmployee(UpdateWithClosingResultHandler(screen))
    }
}
