/*
 * A shared function object that takes no arguments; calling it does nothing.
 */
package com.quadevel.mvp

internal object EntitlementRefreshCallback : () -> Unit {

        override fun invoke(): Unit {
        }
}
