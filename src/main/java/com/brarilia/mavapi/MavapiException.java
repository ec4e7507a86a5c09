/*
 * Carries the engine return code both in the public field and in the message; code 3 with "Init
 * failed" reads "Init failed (3)".
 */
package com.brarilia.mavapi;

/**
 * Error of the engine, with its return code.
 */
public class MavapiException extends Exception {
    public final int code;

    public MavapiException(int code, String message) {
        super(message + " (" + code + ")");
        this.code = code;
    }
}
