/*
 * Ways to authenticate, each with the numeric id that GetAuthenticationTokenInput carries.
 */
package com.mirito.providerintegrationapi.api

/**
 * How a user proves who he is: before the token call (pre) and on the requests after it (post)
 */
enum class AuthenticationMethod(val id: Int) {
    PASSWORD(1),
    ONE_TIME_PASSWORD(2),
    TOKEN(3)
}
