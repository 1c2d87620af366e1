/*
 * Turns an index into the key that key gives items[index].
 */
package com.example.rlgram.ui

class ItemsKeyLookup(private val key: Function1<Any, Any?>, private val items: List<Any>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
