package com.mirito.providerintegrationapi.api

/**
 * The provider's product a user is subscribed to, known to the servers by its id
 */
class ProductCode(val id: Int)
