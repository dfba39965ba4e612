/*
 * Adapts a per-item content-type function to index lookup: the Number index is truncated to Int,
 * and that item goes to contentType.
 */
package space.garbedex.starfablereply

// Maps a list index to the content type of the item at that index.
class ConsoleTabContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
