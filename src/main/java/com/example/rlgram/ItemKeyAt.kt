/*
 * Returns the key of the item at an index by applying key to items[index].
 */
package com.example.rlgram

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
