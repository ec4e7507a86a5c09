package com.mirito.providerintegrationapi.api

/**
 * Body of getAuthenticationToken; the methods and the product go by their ids
 */
class GetAuthenticationTokenInput(
    val userId: String?,
    val password: String?,
    val userToken: String?,
    val preAuthenticationMethod: Int,
    val postAuthenticationMethod: Int,
    val productCode: Int,
    val adminAccount: Boolean
)
