/*
 * Holds app-wide state in mutable singleton fields: objects passed between screens and the lists
 * loaded from the API. requestData nests five Api calls, each starting inside the previous one's
 * callback. The loads therefore run strictly in sequence, and completionHandler fires only after
 * the work orders arrive.
 */
package nl.melbetor.helper

import nl.melbetor.api.Api
import nl.melbetor.model.CodeListEntry
import nl.melbetor.model.Inbox
import nl.melbetor.model.Material
import nl.melbetor.model.Message
import nl.melbetor.model.SubContractor
import nl.melbetor.model.Tool
import nl.melbetor.model.WorkOrder
import nl.melbetor.model.WorkOrderForExtraHours
import nl.melbetor.model.WorkOrderResponse

object DataStorage {

    /**
     * These start as a plain Any() instead of null, so reading them needs no null check, but
     * callers must cast to the real type.
     */
    var passedIntentData: Any = Any()
    var extraFinished: Any = Any()
    var inboxItems: List<Inbox> = emptyList()

    var allWorkOrders: List<WorkOrder> = emptyList()
    var subContractors: List<SubContractor> = emptyList()
    var intentData: Any = Any()

    var messages: MutableList<Message> = arrayListOf()

    var tools: MutableList<Tool> = arrayListOf()

    var materials: MutableList<Material> = arrayListOf()
    var code_list_entries: MutableList<CodeListEntry> = arrayListOf()

    var work_order_data: WorkOrderResponse = WorkOrderResponse()

    var extraHourWorkOrders: MutableList<WorkOrderForExtraHours> = arrayListOf()

    /**
     * If any call in the chain never returns, the later fields keep their old values and
     * completionHandler is never invoked.
     */
    fun requestData(completionHandler: () -> Unit) {

        Api.getAllMessages { response ->
            messages = response.toMutableList()
            Api.getAllMaterials { response ->
                materials = response.toMutableList()
                Api.getAllTools { response ->
                    tools = response.toMutableList()
                    Api.getAllCodeListEntries { response ->
                        code_list_entries = response.toMutableList()
                        Api.getAllWorkOrdersForEmployee { response ->
                            work_order_data = response
                            completionHandler()
                        }
                    }
                }
            }
        }

    }
}
