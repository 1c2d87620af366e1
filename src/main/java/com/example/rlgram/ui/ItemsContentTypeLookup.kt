/*
 * Turns an index into the content type that contentType gives items[index].
 */
package com.example.rlgram.ui

class ItemsContentTypeLookup(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
