/*
 * Returns null as the content type for any item passed in.
 */
package com.example.rlgram.ui

object ItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
