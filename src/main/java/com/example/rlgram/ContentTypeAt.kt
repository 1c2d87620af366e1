/*
 * Maps an index to the content type of items[index]; an index outside the list throws.
 */
package com.example.rlgram

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
