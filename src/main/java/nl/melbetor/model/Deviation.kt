/*
 * Deviation text together with a flag for whether administration has processed it.
 */
package nl.melbetor.model

class Deviation {
    var processed_by_administration: Boolean = false;
    var deviations: String = "";
}
