/*
 * Exception that HttpClient uses to wrap setup, status and reading failures, with an optional
 * cause.
 */
package com.mirito.cyansmartprotection.filter

class HttpException : Exception {
    companion object {
        private const val serialVersionUID = -8330920414860453837L
    }
    constructor(detailMessage: String) : super(detailMessage)
    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)
}
