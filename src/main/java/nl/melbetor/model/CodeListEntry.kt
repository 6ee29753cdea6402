/*
 * An entry made of an id plus DefaultData code and description values.
 */
package nl.melbetor.model

import nl.alverex.model.DefaultData

class CodeListEntry {
    public val _id:String="";
    public val code:DefaultData= DefaultData();
    public val description:DefaultData= DefaultData();
}
