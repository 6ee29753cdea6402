/*
 * Fetches the employee's work orders and passes the reply to SetupDataSuccess.
 */
package nl.melbetor.controller.hourregistration

import nl.melbetor.api.Api

class SetupDataLoad : () -> Unit {
    override fun invoke() {
        Api.getAllWorkOrdersForEmployee(
            completionHandler = SetupDataSuccess()
        )
    }
}
