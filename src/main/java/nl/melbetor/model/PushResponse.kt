/*
 * Wraps a response string and an insert id in a nested inner Data object.
 */
package nl.melbetor.model

class PushResponse{
    val data : Data = Data()

    inner class Data{
        val response: String = ""
        val insertID: String = ""
    }
}
