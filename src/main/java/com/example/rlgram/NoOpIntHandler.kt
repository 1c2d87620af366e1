/*
 * An Int callback that ignores its argument, for required handlers.
 */
package com.example.rlgram

object NoOpIntHandler : (Int) -> Unit {
    override fun invoke(value: Int) {}
}
