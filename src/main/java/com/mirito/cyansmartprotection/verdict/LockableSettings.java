package com.mirito.cyansmartprotection.verdict;

/**
 * Adds a locked flag, false by default; inherited setters ignore it.
 */
public final class LockableSettings extends ProtectionSettings {
    private boolean locked = false;

    public final void setLocked(boolean z) {
        this.locked = z;
    }

    public final boolean isLocked() {
        return this.locked;
    }
}
