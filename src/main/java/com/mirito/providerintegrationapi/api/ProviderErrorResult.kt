/*
 * What handleUnknownServerResponse returns: a failed authentication or anything else.
 */
package com.mirito.providerintegrationapi.api

/**
 * The provider's reading of a server reply the client did not understand
 */
enum class ProviderErrorResult {
    AUTHENTICATION_FAILED,
    UNKNOWN
}
