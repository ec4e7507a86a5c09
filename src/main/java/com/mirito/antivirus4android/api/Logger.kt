/*
 * Thin wrappers over android.util.Log: the short methods take the caller's tag, while debug, info
 * and error always use the fixed AntiVirus tag.
 */
package com.mirito.antivirus4android.api

import android.util.Log

/**
 * Writes the library's log lines to android.util.Log, with a caller's tag or the default one
 */
object Logger
{
    private const val TAG = "AntiVirus"

    // Each method is an expression body, so it returns Log's Int result, which callers may ignore.
    fun d(tag: String, message: String) = Log.d(tag, message)

    fun i(tag: String, message: String) = Log.i(tag, message)

    fun e(tag: String, message: String, throwable: Throwable? = null) = Log.e(tag, message, throwable)

    fun debug(message: String) = Log.d(TAG, message)

    fun info(message: String) = Log.i(TAG, message)

    fun error(message: String, throwable: Throwable? = null) = Log.e(TAG, message, throwable)
}
