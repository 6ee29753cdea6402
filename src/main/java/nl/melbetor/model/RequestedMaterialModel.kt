/*
 * Records a date, an employee string and a list of item strings.
 */
package nl.melbetor.model

class RequestedMaterialModel {
    var date: String = ""
    var employee: String = ""

    var items: List<String> = emptyList()
}
