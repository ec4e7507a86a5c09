/*
 * Single-method callback that hands a dialog's result back to its caller.
 */
package com.lanrinex.kinderschutz.util;

/**
 * Receives the outcome of a dialog.
 */
public interface Consumer<T> {
    void consume(T value);
}
