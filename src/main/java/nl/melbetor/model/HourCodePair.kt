/*
 * Two string fields, value and code, both empty by default.
 */
package nl.melbetor.model

class HourCodePair {
    public var value:String="";
    public var code:String="";
}
