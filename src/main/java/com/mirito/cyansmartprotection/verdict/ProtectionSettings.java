/*
 * Mutable holder for enabled, hidden and priority values. A new instance starts disabled and not
 * hidden, with priority Integer.MAX_VALUE. Every accessor is final, so subclasses such as
 * LockableSettings can add state but cannot change how these fields are read or written.
 */
package com.mirito.cyansmartprotection.verdict;

public class ProtectionSettings {
    private boolean enabled = false;
    private boolean hidden = false;
    private int priority = Integer.MAX_VALUE;

    public final int getPriority() {
        return this.priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isHidden() {
        return this.hidden;
    }
}
