/*
 * Only OK counts as success in Result.isOk; ERROR and null both fail.
 */
package com.mirito.cyansmartprotection.api.result;

/**
 * Outcome of a Cyan server call
 */
public enum ResultCode {
    OK,
    ERROR
}
