/*
 * Hook that CyanServerClient.init receives from the config and asks about server replies the
 * client could not use.
 */
package com.mirito.providerintegrationapi.api

/**
 * The app's provider: reads the server replies the client could not use
 */
interface ProviderIntegration {
    fun handleUnknownServerResponse(url: String, headers: Map<String, String>, jsonRequest: String, jsonResponse: String): ProviderErrorResult
}
