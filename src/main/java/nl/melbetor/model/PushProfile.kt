/*
 * Carries a user id, which defaults to empty, through its constructor.
 */
package nl.melbetor.model

class PushProfile(
    var user_id: String = ""
){

}
