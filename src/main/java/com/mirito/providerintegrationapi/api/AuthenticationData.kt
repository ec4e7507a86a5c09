package com.mirito.providerintegrationapi.api

/**
 * What getAuthenticationToken sends: the setup server, the user's secret and how it is checked
 */
class AuthenticationData(
    val authServerUrl: String?,
    val userId: String?,
    val password: String?,
    val userToken: String?,
    val preAuthenticationMethod: AuthenticationMethod,
    val postAuthenticationMethod: AuthenticationMethod?,
    val productCode: ProductCode?,
    val isAdminAccount: Boolean
)
