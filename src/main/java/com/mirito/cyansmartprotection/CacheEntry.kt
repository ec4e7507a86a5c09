/*
 * Lets a caller cache any value until a fixed wall-clock instant.
 */
package com.mirito.cyansmartprotection

/**
 * A cached value with its expiry (epoch millis); verdict is null once the expiry has passed
 */
class CacheEntry(private val value: Any, private val expiry: Long) {
    /**
     * Re-checked on every read, and at exactly the expiry millisecond it is already null.
     */
    val verdict: Any?
        get() = if (System.currentTimeMillis() < expiry) value else null
}
