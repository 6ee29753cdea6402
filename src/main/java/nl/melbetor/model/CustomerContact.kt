/*
 * A customer contact holding an id, a name and a phone, all empty by default.
 */
package nl.melbetor.model

class CustomerContact {

    public val _id: String = ""

    public val name:String="";
    public val phone:String="";
}
