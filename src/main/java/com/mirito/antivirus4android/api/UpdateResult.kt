/*
 * Only MAVUPDATE_S_OK means success; the E_ values distinguish licence check, connection, abort
 * and general failure.
 */
package com.mirito.antivirus4android.api

/**
 * Outcome of a pattern update; an update that finds the patterns up to date is MAVUPDATE_S_OK
 */
enum class UpdateResult
{
    MAVUPDATE_S_OK,
    MAVUPDATE_E_LICENSE_CHECK,
    MAVUPDATE_E_CONNECTION,
    MAVUPDATE_E_ABORTED,
    MAVUPDATE_E_FAILED
}
