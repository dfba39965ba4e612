/*
 * Supplies one shared function that ignores its argument and returns null.
 */
package space.garbedex.starfablereply

// Default lambda for the lazy list that always yields null.
object ConsoleTabNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
