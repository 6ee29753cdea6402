/*
 * Pairs a type string with data of any non-null value.
 */
package nl.melbetor.model

class LocalDefaultData(var type: String, var data: Any)
