/*
 * Fetches update files over HTTP into memory or onto disk, keeping a running byte count and a stop
 * flag that another thread can raise. downloadInfo returns a module's info text. downloadFile
 * streams the compressed file to a temporary file, checks it, unpacks it to a second temporary
 * file, checks that, and only then renames it into place. Both go through fetch, which publishes
 * its live connection so attemptStop can disconnect it mid-transfer. initialize must run before
 * each run, because a raised stop flag otherwise stays raised; the extra headers persist across
 * runs.
 */
package com.brarilia.mavapi.update;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.utils.FileUtils;
import com.brarilia.mavapi.utils.Hashes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Fetches module info files ({@code <server>/<module>/<module>.info}) and module files (the
 * gzip-compressed {@code <server>/<name>.gz}) over HTTP.
 */
public class Downloader {
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * The server answered with an HTTP error status, held in {@link #errorCode}.
     */
    public static class DownloaderException extends Exception {
        public final int errorCode;

        public DownloaderException(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    /**
     * The download was ended by {@link #attemptStop()}.
     */
    public static class UserAbortException extends Exception {
        public UserAbortException(String message) {
            super(message);
        }
    }

    private final Map<String, String> headers = new HashMap<>();
    /**
     * Volatile because attemptStop runs on a different thread from the transfer; only initialize
     * clears it.
     */
    private volatile boolean stopped;
    /**
     * The connection fetch is using at this moment, or null between fetches.
     */
    private volatile HttpURLConnection connection;
    /**
     * Adds up the payload bytes of every fetch in the run, which for files means compressed bytes,
     * and is not reset between fetches.
     */
    private long totalDownloadSize;

    /**
     * Prepares a new run: forgets an earlier stop and the downloaded byte count.
     */
    public void initialize(MavapiConfig config) {
        // The config argument is not read here.
        stopped = false;
        totalDownloadSize = 0;
    }

    /**
     * A stored header goes on every later request until it is replaced under the same name;
     * nothing here removes headers.
     */
    public void setAdditionalHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Ends a running transfer; the download in progress throws {@link UserAbortException}.
     */
    public void attemptStop() {
        stopped = true;
        // Read once into a local, so a fetch that clears the field between the check and the call
        // cannot cause a null dereference.
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    /**
     * @return bytes fetched since {@link #initialize(MavapiConfig)}
     */
    public long getTotalDownloadSize() {
        return totalDownloadSize;
    }

    public String downloadInfo(String moduleName, String serverAddress)
            throws IOException, DownloaderException, UserAbortException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For module "abc" on server S this fetches S/abc/abc.info and decodes the body as UTF-8.
        fetch(serverAddress + "/" + moduleName + "/" + moduleName + ".info", out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Fetches the compressed file, checks it against the sizes and checksums listed for it, and
     * unpacks it into {@code installPath} under the last segment of its name.
     */
    public void downloadFile(FileEntry file, String installPath, String serverAddress)
            throws IOException, DownloaderException, UserAbortException {
        // Keeps the text after the last slash, so "vdf/a.dat" becomes "a.dat"; a name without a
        // slash stays whole, because lastIndexOf gives -1 and the substring starts at 0.
        String fileName = file.name.substring(file.name.lastIndexOf("/") + 1);
        File zip = new File(installPath, fileName + ".gz" + FileUtils.tmpFileExtension);
        File unpacked = new File(installPath, fileName + FileUtils.tmpFileExtension);
        try {
            // The stream is closed before check reads the file, so all fetched bytes are on disk
            // when its length is taken.
            try (OutputStream out = new FileOutputStream(zip)) {
                fetch(serverAddress + "/" + file.name + ".gz", out);
            }
            check(zip, file.name + ".gz", file.zipSize, file.zipSha256, file.zipMd5);

            try (InputStream in = new GZIPInputStream(new FileInputStream(zip));
                 OutputStream out = new FileOutputStream(unpacked)) {
                FileUtils.copyStream(in, out);
            }
            // A failed check here or on the compressed copy throws FailedValidationException,
            // which is an IOException, before the target name is touched.
            check(unpacked, file.name, file.fileSize, file.fileSha256, file.fileMd5);

            File target = new File(installPath, fileName);
            // The target name is taken only after both checks have passed, so a failed or aborted
            // download never writes it.
            if (!unpacked.renameTo(target)) {
                throw new IOException("Cannot move " + unpacked + " to " + target);
            }
        } finally {
            // Runs on success, on failure and on abort, so no temporary file outlives the call.
            FileUtils.deleteFile(zip);
            FileUtils.deleteFile(unpacked);
        }
    }

    private static void check(File f, String name, long size, String sha256, String md5)
            throws FailedValidationException {
        // The size is always checked, even when it is 0 because the listing gave none; checksums
        // are checked only when listed, since absent values are "".
        if (f.length() != size) {
            throw new FailedValidationException(name + ": size " + f.length() + ", expected " + size);
        }
        // The comparison ignores case because Hashes yields lower-case hex. An unreadable file
        // hashes to "", which fails as a mismatch against any listed value.
        if (!sha256.isEmpty() && !sha256.equalsIgnoreCase(Hashes.sha256File(f))) {
            throw new FailedValidationException(name + ": SHA-256 mismatch");
        }
        if (!md5.isEmpty() && !md5.equalsIgnoreCase(FileUtils.computeChecksumForFile(f, "MD5"))) {
            throw new FailedValidationException(name + ": MD5 mismatch");
        }
    }

    private void fetch(String url, OutputStream out) throws IOException, DownloaderException, UserAbortException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // set before reading the flag, so that attemptStop sees the connection or fetch the flag
        connection = c;
        try {
            // If attemptStop ran before the field was set, it found no connection to disconnect,
            // so this flag check is the only place that stop takes effect.
            if (stopped) {
                throw new UserAbortException("Stopped before " + url);
            }
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                c.setRequestProperty(header.getKey(), header.getValue());
            }
            // This call sends the request; any status other than 200 becomes a DownloaderException
            // that carries the status.
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new DownloaderException("HTTP " + status + " for " + url, status);
            }
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    totalDownloadSize += read;
                    // The flag is checked after each write, so a stop ends the loop after at most
                    // one more buffer.
                    if (stopped) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // A disconnect from attemptStop surfaces as an IOException during the read; while the
            // stop flag is set, that exception is swallowed here and reported below as
            // UserAbortException instead.
            if (!stopped) {
                throw e;
            }
        } finally {
            // Cleared before the disconnect so that attemptStop no longer targets a finished
            // connection.
            connection = null;
            c.disconnect();
        }
        // Also reached after a normal finish if a stop arrived in the meantime, so a complete
        // transfer can still end as an abort.
        if (stopped) {
            throw new UserAbortException("Stopped during " + url);
        }
    }
}
