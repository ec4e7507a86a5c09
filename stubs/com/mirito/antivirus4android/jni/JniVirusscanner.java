/*
 * Stand-in for the antivirus engine's native scanner (a JNI library that can't be had here).
 * Scans a file, a folder tree, or the entries of an APK/zip (reported as nested files) for the
 * signatures in the VDF files that JniInitializer's VDF path holds, and reports each file.
 */
package com.mirito.antivirus4android.jni;

import com.mirito.antivirus4android.api.FileScanResult;
import com.mirito.antivirus4android.api.FileScanResult.FileScanResultListener;
import com.mirito.antivirus4android.api.ScanStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JniVirusscanner
{
    /**
     * Returned when the path to scan can't be read
     */
    private static final int ERROR_PATH_NOT_READABLE = 2;

    private String brariliaProductId;

    private FileScanResultListener scanResultListener;

    public void setBrariliaProductId(String brariliaProductId)
    {
        this.brariliaProductId = brariliaProductId;
    }

    public void setScanResultListener(FileScanResultListener scanResultListener)
    {
        this.scanResultListener = scanResultListener;
    }

    public int scanResource(String path) throws IOException
    {
        File resource = new File(path);
        if (!resource.canRead())
            return ERROR_PATH_NOT_READABLE;

        scanTree(resource, readSignatures());
        return 0;
    }

    private void scanTree(File file, Map<String, byte[]> signatures)
    {
        File[] children = file.listFiles();
        if (children == null)
        {
            scanFile(file, signatures);
            return;
        }

        Arrays.sort(children);
        for (File child : children)
            scanTree(child, signatures);
    }

    private void scanFile(File file, Map<String, byte[]> signatures)
    {
        TreeSet<String> found = new TreeSet<>();
        try
        {
            if (isZip(file))
            {
                try (ZipFile zip = new ZipFile(file))
                {
                    for (ZipEntry entry : Collections.list(zip.entries()))
                    {
                        if (entry.isDirectory())
                            continue;

                        try (InputStream in = zip.getInputStream(entry))
                        {
                            TreeSet<String> inEntry = match(in, signatures);
                            report(file.getPath() + "/" + entry.getName(), inEntry, true);
                            found.addAll(inEntry);
                        }
                    }
                }
            }
            else
            {
                try (InputStream in = new FileInputStream(file))
                {
                    found = match(in, signatures);
                }
            }
        }
        catch (IOException e)
        {
            if (scanResultListener != null)
                scanResultListener.onScanResult(new FileScanResult(file.getPath(), ScanStatus.ERROR, null, false));
            return;
        }

        report(file.getPath(), found, false);
    }

    private void report(String path, TreeSet<String> found, boolean nested)
    {
        if (scanResultListener == null)
            return;

        if (found.isEmpty())
            scanResultListener.onScanResult(new FileScanResult(path, ScanStatus.CLEAN, null, nested));
        else
            scanResultListener.onScanResult(new FileScanResult(path, ScanStatus.INFECTED, new ArrayList<>(found), nested));
    }

    private static boolean isZip(File file) throws IOException
    {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(file))
        {
            return in.read(head) == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        }
    }

    /**
     * Names of the signatures whose bytes occur in the stream, read in blocks that overlap by
     * the longest signature's length less one
     */
    private static TreeSet<String> match(InputStream in, Map<String, byte[]> signatures) throws IOException
    {
        int keep = 0;
        for (byte[] signature : signatures.values())
            keep = Math.max(keep, signature.length - 1);

        TreeSet<String> found = new TreeSet<>();
        byte[] buffer = new byte[65536 + keep];
        int length = 0;
        int read;
        while ((read = in.read(buffer, length, buffer.length - length)) > 0)
        {
            length += read;
            for (Map.Entry<String, byte[]> signature : signatures.entrySet())
                if (contains(buffer, length, signature.getValue()))
                    found.add(signature.getKey());

            int kept = Math.min(keep, length);
            System.arraycopy(buffer, length - kept, buffer, 0, kept);
            length = kept;
        }
        return found;
    }

    private static boolean contains(byte[] buffer, int length, byte[] signature)
    {
        outer:
        for (int i = 0; i + signature.length <= length; i++)
        {
            for (int j = 0; j < signature.length; j++)
                if (buffer[i + j] != signature[j])
                    continue outer;
            return true;
        }
        return false;
    }

    /**
     * Reads the signatures, lines "name=hex bytes", of every *.vdf file in the VDF path; the
     * engine= and vdf= lines give versions
     */
    private static Map<String, byte[]> readSignatures() throws IOException
    {
        Map<String, byte[]> signatures = new HashMap<>();
        File[] vdfs = new File(JniInitializer.getInstance().getVdfPath()).listFiles((dir, name) -> name.endsWith(".vdf"));
        if (vdfs == null)
            return signatures;

        for (File vdf : vdfs)
        {
            for (String line : Files.readAllLines(vdf.toPath(), StandardCharsets.UTF_8))
            {
                int separator = line.indexOf('=');
                if (separator < 0 || line.startsWith("engine=") || line.startsWith("vdf="))
                    continue;

                String hex = line.substring(separator + 1).trim();
                byte[] bytes = new byte[hex.length() / 2];
                for (int i = 0; i < bytes.length; i++)
                    bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                signatures.put(line.substring(0, separator), bytes);
            }
        }
        return signatures;
    }
}
