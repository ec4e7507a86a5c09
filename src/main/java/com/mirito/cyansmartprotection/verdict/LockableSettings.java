/*
 * ProtectionSettings plus a locked flag that starts false; setting it leaves the inherited
 * enabled, hidden and priority values unchanged.
 */
package com.mirito.cyansmartprotection.verdict;

public final class LockableSettings extends ProtectionSettings {
    private boolean locked = false;

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final boolean isLocked() {
        return this.locked;
    }
}
