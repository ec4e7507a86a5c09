package com.mirito.cyansmartprotection.api.result

/**
 * A browsed URL's check: whether it may be opened and where to go instead
 */
class UrlCheckResult(val url: String, val isAttemptAllowed: Boolean, val redirectUrl: String)
