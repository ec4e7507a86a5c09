package com.mirito.providerintegrationapi.api

/**
 * Body of requestCyanOneTimePassword
 */
class RequestCyanOneTimePasswordInput(val msisdn: String, val productCode: Int)
