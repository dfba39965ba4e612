/*
 * Same index-to-key mapping as ConsoleTabKeyOf: a Number index is truncated to Int and looks up
 * items.
 */
package space.garbedex.starfablereply

class ConsoleTabKeyOfAlt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())
    operator fun invoke(index: Int): Any? = key(items[index])
}
