/*
 * Stand-in for the MAVAPI engine's scanner entry point (native code that can't be had here).
 * It loads the virus definition files (VDFs) the way the engine would, so that the versions and
 * error codes the updater relies on come from what is really installed.
 *
 * VDF format (shared with the antivirus scanner stand-in):
 * - a VDF is any file named *.vdf directly in MavapiConfig.getVDFPath(), UTF-8 text;
 * - a line "engine=<dotted version>" and a line "vdf=<dotted version>" give the engine and VDF
 *   versions; the highest over all files counts;
 * - every other non-empty line "<signature name>=<lower-case hex bytes>" is a signature: a scanned
 *   file is infected by it when its content contains those bytes.
 * Errors (MavapiException.code, as ModuleVDF maps them):
 * - 8: no VDF present (no *.vdf in the VDF path), 9: a VDF can't be read,
 *   10: a line that is none of the above, 11: no engine= or no vdf= line in any VDF;
 * - 101: a key file is present at MavapiConfig.getKeyPath(): this stand-in accepts no key.
 */
package com.brarilia.mavapi;

import com.brarilia.mavapi.update.model.Version;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class MavapiScanner {
    private static final AtomicInteger scannerCount = new AtomicInteger();

    private final String engineVersion;
    private final String vdfVersion;
    private boolean destroyed;

    public MavapiScanner(MavapiConfig config) throws MavapiException {
        File[] vdfs = new File(config.getVDFPath()).listFiles((dir, name) -> name.endsWith(".vdf"));
        if (vdfs == null || vdfs.length == 0) {
            throw new MavapiException(8, "No VDF found in " + config.getVDFPath());
        }
        Version engine = Version.INVALID;
        Version vdf = Version.INVALID;
        for (File file : vdfs) {
            String text;
            try {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new MavapiException(9, "Cannot read " + file);
            }
            for (String line : text.split("\r?\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                int eq = line.indexOf('=');
                String key = eq > 0 ? line.substring(0, eq) : "";
                String value = line.substring(eq + 1);
                Version version = Version.parse(value);
                if (key.equals("engine") && version != Version.INVALID) {
                    engine = version.compareTo(engine) > 0 ? version : engine;
                } else if (key.equals("vdf") && version != Version.INVALID) {
                    vdf = version.compareTo(vdf) > 0 ? version : vdf;
                } else if (key.isEmpty() || !value.matches("([0-9a-f]{2})+")) {
                    throw new MavapiException(10, "Invalid line in " + file + ": " + line);
                }
            }
        }
        if (engine == Version.INVALID || vdf == Version.INVALID) {
            throw new MavapiException(11, "No engine or VDF version in " + config.getVDFPath());
        }
        if (new File(config.getKeyPath()).exists()) {
            throw new MavapiException(101, "Key not accepted: " + config.getKeyPath());
        }
        engineVersion = engine.toString();
        vdfVersion = vdf.toString();
        scannerCount.incrementAndGet();
    }

    /**
     * @return the number of scanners constructed and not yet destroyed
     */
    public static int getScannerCount() {
        return scannerCount.get();
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public String getVdfVersion() {
        return vdfVersion;
    }

    public synchronized void destroy() {
        if (!destroyed) {
            destroyed = true;
            scannerCount.decrementAndGet();
        }
    }
}
