/*
 * Robolectric tests of Updater against a local MavapiUpdateServer that serves a folder in a
 * temporary directory. setUp puts one module, CERT, on it as a small SQLite file and keeps those
 * bytes in served, so a test can compare what download installs. Tests either set the config
 * through Mavapi.setConfig or pass it to download, listing servers in the order they are to be
 * asked. The proxy helper can alter bodies or stop the download mid-fetch. tearDown stops
 * whichever servers a test left running.
 */
package com.brarilia.mavapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.brarilia.mavapi.update.FailedValidationException;
import com.brarilia.mavapi.update.MavapiUpdateServer;
import com.brarilia.mavapi.update.ModuleIndex;
import com.brarilia.mavapi.update.ModuleVDF;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.update.model.Version;
import com.brarilia.mavapi.utils.Hashes;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Module name; also the folder under the server root that holds avkccert.db, and the prefix of
     * the .info and .idx files in the install folder.
     */
    private static final String CERT = "avkccert-common-int";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One Updater serves every call in a test, so a later download sees what the earlier one
     * installed.
     */
    private final Updater updater = new Updater();
    private MavapiUpdateServer server;
    private HttpServer proxy;
    private File install;
    private byte[] served;

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("server");
        File certDb = new File(root, CERT + "/avkccert.db");
        certDb.getParentFile().mkdirs();
        // The table name served tells a file from the server apart from a pre-installed file,
        // whose table is called installed.
        certDatabase(certDb, "served");
        served = Files.readAllBytes(certDb.toPath());
        server = new MavapiUpdateServer(root, 0);
        // Not created here; the download makes it, or a test creates it to hold an older file.
        install = new File(tmp.getRoot(), "install");
    }

    @After
    public void tearDown() {
        server.stop();
        if (proxy != null) {
            proxy.stop(0);
        }
    }

    /** An SQLite file holding one table, without the journal SQLite leaves next to it. */
    private void certDatabase(File file, String table) throws Exception {
        File scratch = new File(tmp.newFolder(), "cert.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(scratch, null);
        // The table name goes straight into the SQL, so callers pass plain words only.
        db.execSQL("CREATE TABLE " + table + " (sha256 TEXT)");
        db.close();
        // Files.copy without options fails if the target exists, so each target file is made only
        // once per test.
        Files.copy(scratch.toPath(), file.toPath());
    }

    private MavapiConfig config(String module, String... servers) {
        List<MavapiConfig.UpdateServer> list = new ArrayList<>();
        for (String address : servers) {
            list.add(new MavapiConfig.UpdateServer(address));
        }
        Application app = RuntimeEnvironment.getApplication();
        // The key and VDF paths lie under the temporary folder but are not created here; the VDF
        // test writes them.
        return new MavapiConfig(app, install.getPath(), new File(tmp.getRoot(), "vdf").getPath(),
                new File(tmp.getRoot(), "key/hbedv.key").getPath(), Arrays.asList(module), list, false, "test");
    }

    /** Forwards to the stand-in; {@code change} may alter a response body (path, body). */
    private String proxy(BiFunction<String, byte[], byte[]> change) throws Exception {
        // Port 0 takes any free port and backlog 0 the system default. The field keeps only the
        // latest proxy, so a test stops one before making the next.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            HttpURLConnection c = (HttpURLConnection) new URL(server.getAddress() + path).openConnection();
            try (InputStream in = c.getInputStream(); OutputStream out = exchange.getResponseBody()) {
                byte[] body = change.apply(path, in.readAllBytes());
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } catch (Exception e) {
                // Any failure, including an error status from the server, closes the exchange
                // without a response, so the updater sees a failed fetch.
                exchange.close();
            }
        });
        proxy.start();
        return "http://127.0.0.1:" + proxy.getAddress().getPort();
    }

    private void assertOldCertKept() throws Exception {
        // ISO-8859-1 maps each byte to one character, so the table name can be found in the raw
        // SQLite bytes.
        assertTrue(new String(Files.readAllBytes(new File(install, "avkccert.db").toPath()), "ISO-8859-1").contains("installed"));
        // Nothing else may be left behind, neither the module's .info nor a partial download.
        assertEquals(Arrays.asList("avkccert.db"), Arrays.asList(install.list()));
    }

    @Test
    public void downloadInstallsModuleThenIsUpToDate() throws Exception {
        Mavapi.setConfig(config(CERT, server.getAddress()));

        assertEquals(UpdaterResult.DONE, updater.download());
        assertArrayEquals(served, Files.readAllBytes(new File(install, "avkccert.db").toPath()));
        String[] left = install.list();
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(left);
        assertEquals(Arrays.asList(CERT + ".info", "avkccert.db"), Arrays.asList(left));

        assertEquals(UpdaterResult.UP_TO_DATE, updater.download());
    }

    @Test
    public void refusalsAndServerFallback() throws Exception {
        MavapiUpdateServer missing = new MavapiUpdateServer(tmp.newFolder("missing"), 0);
        MavapiUpdateServer stopped = new MavapiUpdateServer(tmp.newFolder("stopped"), 0);
        // The address is taken while the server runs; then it stops, leaving nothing listening
        // there.
        String dead = stopped.getAddress();
        stopped.stop();
        try {
            // 404: the server doesn't have the module, and no other server is asked
            assertEquals(UpdaterResult.ERROR_BAD_CONFIGURATION,
                    updater.download(config(CERT, missing.getAddress(), server.getAddress())));
        } finally {
            missing.stop();
        }
        // no key file: the VDF module is refused before anything is fetched
        MavapiConfig vdf = config(ModuleVDF.moduleName, server.getAddress());
        assertEquals(UpdaterResult.ERROR_INVALID_LICENSE, updater.download(vdf));
        // a key the engine refuses after the download is marked and not tried again; a key written later is
        File module = new File(tmp.getRoot(), "server/" + ModuleVDF.moduleName);
        module.mkdirs();
        Files.write(new File(module, "a.vdf").toPath(), "engine=8.3.1\nvdf=8.12.1\n".getBytes());
        File key = new File(vdf.getKeyPath());
        key.getParentFile().mkdirs();
        new File(vdf.getVDFPath()).mkdirs();
        // First write: refused after the download and marked. Second: the same key, aborted.
        // Third: a new key, tried again and refused.
        for (String licence : new String[]{"refused", "refused", "later"}) {
            Files.write(key.toPath(), licence.getBytes());
            assertEquals(UpdaterResult.ERROR_INVALID_LICENSE, updater.download(vdf));
        }
        // aborted twice: without a key, and with the refused key written again
        assertEquals(2, ShadowLog.getLogsForTag("VDFModule").stream().filter(l -> l.msg.startsWith("Aborting")).count());

        // a server that can't be reached gives way to the next
        assertEquals(UpdaterResult.DONE, updater.download(config(CERT, dead, server.getAddress())));
        assertArrayEquals(served, Files.readAllBytes(new File(install, "avkccert.db").toPath()));
    }

    @Test
    public void failedDownloadRollsBackToBackup() throws Exception {
        install.mkdirs();
        certDatabase(new File(install, "avkccert.db"), "installed");

        // a compressed file that doesn't match its checksum
        String corrupting = proxy((path, body) -> {
            if (path.endsWith(".gz")) {
                // Flips the lowest bit of the middle byte of each .gz body; the length stays the
                // same, so only the checksum can catch it.
                body[body.length / 2] ^= 1;
            }
            return body;
        });
        assertEquals(UpdaterResult.ERROR_VALIDATION, updater.download(config(CERT, corrupting)));
        assertOldCertKept();
        // Stopped before the next proxy call replaces the field.
        proxy.stop(0);

        // a stop from another thread while the file is being fetched
        CompletableFuture<UpdaterStatus.AbortResponse> abort = new CompletableFuture<>();
        String stopping = proxy((path, body) -> {
            // Only the first .gz fetch calls attemptStopDownload, from the proxy's thread while
            // download() waits on that response; the body is still sent afterwards.
            if (path.endsWith(".gz") && !abort.isDone()) {
                abort.complete(updater.attemptStopDownload());
            }
            return body;
        });
        assertEquals(UpdaterResult.ERROR_USER_ABORT, updater.download(config(CERT, stopping)));
        // the proxy's thread may still be returning from the stop when download() ends
        assertEquals(UpdaterStatus.AbortResponse.STOPPED, abort.get(5, TimeUnit.SECONDS));
        assertOldCertKept();
    }

    @Test
    public void moduleIndexIsCheckedAndCompared() throws Exception {
        String idx = index("ab12");
        // Parsing checks the trailing MD5 line that index writes.
        ModuleIndex index = ModuleIndex.Parse.fromString(idx);
        assertEquals("ab12", index.productInfoHash);

        MavapiConfig config = config(CERT, server.getAddress());
        install.mkdirs();
        // No .idx is installed yet, so the index counts as changed.
        assertTrue(updater.hasModuleIndexChanged(config, CERT, index));
        // Once the same text is installed as CERT.idx, it no longer counts as changed; a different
        // product info hash still does.
        Files.write(new File(install, CERT + ".idx").toPath(), idx.getBytes("UTF-8"));
        assertFalse(updater.hasModuleIndexChanged(config, CERT, index));
        assertTrue(updater.hasModuleIndexChanged(config, CERT, ModuleIndex.Parse.fromString(index("cd34"))));

        try {
            // The hash is changed without a new MD5 line, so parsing must refuse the text.
            ModuleIndex.Parse.fromString(idx.replace("ab12", "cd34"));
            throw new AssertionError("tampered index accepted");
        } catch (FailedValidationException expected) {
        }
    }

    @Test
    public void vdfNeedingNewerEngineIsRefused() {
        ModuleVDF vdf = new ModuleVDF();
        try {
            // ModuleVDF keeps the engine version in static state, so the finally resets it for the
            // other tests.
            ModuleVDF.setEngineVersion(Version.parse("8.3.10"));
            assertEquals(UpdaterResult.DONE, vdf.beforeDownload(entry("8.3.9")));
            assertEquals(UpdaterResult.DONE, vdf.beforeDownload(entry("8.3.10.0")));
            assertEquals(UpdaterResult.ERROR_INCOMPATIBLE_VDF, vdf.beforeDownload(entry("8.4")));
            // an engine whose version is unknown is not held back
            ModuleVDF.setEngineVersion(Version.INVALID);
            assertEquals(UpdaterResult.DONE, vdf.beforeDownload(entry("8.4")));
        } finally {
            ModuleVDF.setEngineVersion(Version.INVALID);
        }
    }

    private static String index(String productInfoHash) {
        // Header lines of an index; their MD5 in angle brackets follows as the last line, which is
        // what ModuleIndex.Parse checks.
        String body = "CRDATE=20240301_1200\nPRODUCTINFO=info.xml\nPRODUCTINFOHASH=" + productInfoHash + "\nUPDATEROOT=/update\n";
        return body + "<" + Hashes.md5(body) + ">\n";
    }

    private static ModuleEntry entry(String reqMinEngine) {
        HashMap<String, FileEntry> files = new HashMap<>();
        // One file, x.vdf, whose minimum engine version is the one given.
        files.put("x.vdf", new FileEntry.Builder().setName("x.vdf").setReqMinEngine(reqMinEngine).build());
        return new ModuleEntry(ModuleVDF.moduleName, "", files);
    }
}
