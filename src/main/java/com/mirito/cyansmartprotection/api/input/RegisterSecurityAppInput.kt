package com.mirito.cyansmartprotection.api.input

/**
 * Body of registerSecurityApp: the parent and the child whose device gets the app
 */
class RegisterSecurityAppInput(val parentId: Long, val childMsisdn: String)
