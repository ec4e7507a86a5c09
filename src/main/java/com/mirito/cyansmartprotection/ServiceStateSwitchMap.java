/*
 * Fills an int table indexed by the ordinal of ServiceStateEvent.EventType in a static
 * initializer. It is sized to values().length so every type has a slot: the four listed types get
 * 1 to 4, and any other type keeps the array default of 0.
 */
package com.mirito.cyansmartprotection;

import com.mirito.antivirus4android.api.ServiceStateEvent;

// Maps service state event types to switch branch indices.
public final class ServiceStateSwitchMap {
    public static final int[] EVENT_TYPE_BRANCHES = new int[ServiceStateEvent.EventType.values().length];

    static {
        EVENT_TYPE_BRANCHES[ServiceStateEvent.EventType.SERVICE_STARTED.ordinal()] = 1;
        EVENT_TYPE_BRANCHES[ServiceStateEvent.EventType.SERVICE_STOPPED.ordinal()] = 2;
        EVENT_TYPE_BRANCHES[ServiceStateEvent.EventType.SCANNING_STARTED.ordinal()] = 3;
        EVENT_TYPE_BRANCHES[ServiceStateEvent.EventType.SCANNING_STOPPED.ordinal()] = 4;
    }
}
