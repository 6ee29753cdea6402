/*
 * Requests the employee's work orders and hands the response to AddWithClosingResultHandler.
 */
package nl.melbetor.controller.planning

import nl.melbetor.api.Api

class AddWithClosingLoader(private val screen: HourRegistrationScreen) : () -> Unit {
    override fun invoke() {
        Api.getAllWorkOrdersForEmployee(AddWithClosingResultHandler(screen))
    }
}
