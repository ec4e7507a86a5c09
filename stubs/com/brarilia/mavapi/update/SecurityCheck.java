/*
 * Stand-in for the engine's native integrity check of update info files. The update server
 * (MavapiUpdateServer) ends each info file with a line "<!--sha256:<hex>-->" holding the SHA-256
 * of everything before that line; checkIntegrity recomputes and compares it.
 */
package com.brarilia.mavapi.update;

import com.brarilia.mavapi.utils.Hashes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SecurityCheck {
    static final String MARK = "<!--sha256:";

    public static boolean checkIntegrity(String path) {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return false;
        }
        int at = text.lastIndexOf(MARK);
        if (at < 0) {
            return false;
        }
        String tail = text.substring(at + MARK.length()).trim();
        return tail.endsWith("-->")
                && tail.substring(0, tail.length() - 3).equals(Hashes.sha256(text.substring(0, at).getBytes(StandardCharsets.UTF_8)));
    }
}
