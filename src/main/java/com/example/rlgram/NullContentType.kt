/*
 * Content-type function that ignores its item and always returns null.
 */
package com.example.rlgram

object NullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
