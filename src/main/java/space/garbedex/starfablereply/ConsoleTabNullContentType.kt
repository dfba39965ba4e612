/*
 * Returns null for any argument, so items get no content type.
 */
package space.garbedex.starfablereply

object ConsoleTabNullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
