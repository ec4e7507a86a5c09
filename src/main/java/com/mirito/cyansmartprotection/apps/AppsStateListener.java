/*
 * Callback contract with separate start and stop notifications, both required of implementers.
 */
package com.mirito.cyansmartprotection.apps;

public interface AppsStateListener {
    void onStart();

    void onStop();
}
