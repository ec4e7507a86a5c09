package com.mirito.cyansmartprotection.api.shared

/**
 * Whether the parent lets the child use an app
 */
enum class GrantedState {
    /**
     * Written and read by name in AppInfo's JSON, so renaming a constant breaks stored data.
     */
    GRANTED,
    NOT_GRANTED
}
