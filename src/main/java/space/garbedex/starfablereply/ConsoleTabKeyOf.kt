/*
 * Adapts a per-item key function to index lookup: the Number index becomes an Int, and the item
 * there goes to key.
 */
package space.garbedex.starfablereply

// Maps a list index to the key of the item at that index.
class ConsoleTabKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())
    operator fun invoke(index: Int): Any? = key(items[index])
}
