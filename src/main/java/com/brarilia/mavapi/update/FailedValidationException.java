/*
 * Being an IOException, it passes unchanged through every method that already declares
 * IOException, such as Downloader.downloadFile.
 */
package com.brarilia.mavapi.update;

import java.io.IOException;

/**
 * Downloaded or stored content did not match its checksum.
 */
public class FailedValidationException extends IOException {
    public FailedValidationException(String message) {
        super(message);
    }
}
