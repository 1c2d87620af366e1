/*
 * Looks up items[index] and returns its key; an index outside the list throws.
 */
package com.example.rlgram

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
