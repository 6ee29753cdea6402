/*
 * A customer record with an id and DefaultData code, logo and name, each empty by default.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class Customer {
    public val _id:String="";
    public val code:DefaultData= DefaultData();
    public val logo:DefaultData= DefaultData();
    public val name:DefaultData= DefaultData();
}
