/*
 * The message falls back to the name of causes, so SmartProtectionException(causes) reports that
 * name. With neither a message nor causes, the message is null.
 */
package com.mirito.cyansmartprotection.error

import com.mirito.cyansmartprotection.shared.ExceptionCauses

/**
 * A failed protection call; causes tells why, null when there is no known cause
 */
class SmartProtectionException(message: String?, val causes: ExceptionCauses?) : Exception(message ?: causes?.name) {
    constructor(message: String) : this(message, null)
    constructor(causes: ExceptionCauses) : this(null, causes)
}
