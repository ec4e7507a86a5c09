/*
 * Kinds of filter server failure; ExceptionCauseHandler lets an attempt through for any of them.
 */
package com.mirito.cyansmartprotection.shared

/**
 * Why a call to the filter server failed
 */
enum class ExceptionCauses {
    CONNECTION_ERROR,
    BAD_REQUST,
    UNAUTHORIZED,
    NOT_FOUND
}
