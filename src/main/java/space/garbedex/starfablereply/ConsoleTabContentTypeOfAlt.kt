/*
 * Same index-to-content-type mapping as ConsoleTabContentTypeOf; an index outside items throws.
 */
package space.garbedex.starfablereply

class ConsoleTabContentTypeOfAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
