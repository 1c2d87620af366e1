/*
 * Key function that returns null for every item it is given.
 */
package com.example.rlgram

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
