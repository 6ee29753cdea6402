package nl.melbetor.model

/**
 * Reply of HourRegistration getForApp: an error text, or the registration (null when there is
 * none for that date).
 */
class HourRegistrationResponse {
    val error: String? = null
    /**
     * Callers must handle null here, since there is no empty default as in DefaultModel.
     */
    val data: HourRegistration? = null
}
