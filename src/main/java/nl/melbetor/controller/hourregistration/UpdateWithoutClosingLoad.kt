/*
 * Starts fetching the employee's work orders and sends the reply to UpdateWithoutClosingSuccess.
 */
package nl.melbetor.controller.hourregistration

import nl.melbetor.api.Api

class UpdateWithoutClosingLoad : () -> Unit {
    override fun invoke() {
        Api.getAllWorkOrdersForEmployee(
            completionHandler = UpdateWithoutClosingSuccess()
        )
    }
}
