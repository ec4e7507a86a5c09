/*
 * Two outcomes; Result.isOk is true only for OK.
 */
package com.mirito.providerintegrationapi.api;

/**
 * Outcome of a provider integration call
 */
public enum ResultCode {
    OK,
    ERROR
}
