package webapp

/**
 * The values a web app's configured parameters are filled from: pattern() finds the "${key}"
 * placeholders in a parameter value and params() gives each key's value.
 */
interface ParamSource {
    fun pattern(): Regex

    fun params(): Map<String, String?>
}
