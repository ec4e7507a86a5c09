package com.mirito.cyansmartprotection;

import com.mirito.antivirus4android.api.ServiceStateEvent;

// Maps service state event types to switch branch indices.
public final class ServiceStateSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[ServiceStateEvent.EventType.values().length];

    static {
        $EnumSwitchMapping$0[ServiceStateEvent.EventType.SERVICE_STARTED.ordinal()] = 1;
        $EnumSwitchMapping$0[ServiceStateEvent.EventType.SERVICE_STOPPED.ordinal()] = 2;
        $EnumSwitchMapping$0[ServiceStateEvent.EventType.SCANNING_STARTED.ordinal()] = 3;
        $EnumSwitchMapping$0[ServiceStateEvent.EventType.SCANNING_STOPPED.ordinal()] = 4;
    }
}
