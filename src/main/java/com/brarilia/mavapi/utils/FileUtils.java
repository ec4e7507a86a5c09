/*
 * Static helpers for file handling: renaming lists of files by adding or stripping a suffix,
 * copying an asset or stream into a file, hashing a file's bytes into Base64 or uppercase hex,
 * deleting files, creating directories and writing UTF-8 text. Both hashing methods share the same
 * loop, which streams the file in 8192-byte chunks through a MessageDigest. addExtension and
 * removeExtension reverse each other for the same suffix, and backupFileExtension and
 * tmpFileExtension are the suffix constants kept here.
 */
package com.brarilia.mavapi.utils;

import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;
import okio.Okio;

public class FileUtils {

    public static final String backupFileExtension = ".bak";
    public static final String tmpFileExtension    = ".tmp";

    private static final String TAG = "FileUtils";

    /**
     * Renames each existing file to its absolute path plus ext, so "/d/a.db" with ".bak" becomes
     * "/d/a.db.bak". Missing files are skipped and a null list gives an empty list. The first
     * failed rename returns null and leaves any earlier renames in place.
     */
    public static List<File> addExtension( List<File> files, String ext ) {
        List<File> out = new ArrayList<>();
        if( files == null ) return out;

        for( File f : files ) {
            if( f.exists() ) {
                File out_file = new File( f.getAbsolutePath() + ext );
                if( !f.renameTo( out_file ) )
                    return null;
                out.add( out_file );
            }
        }
        return out;
    }

    /**
     * Copies the named asset into out_file, creating or truncating it; try-with-resources closes
     * both streams even when the copy throws.
     */
    public static void assetsToDir( AssetManager amgr, final String asset_filename, File out_file ) throws IOException {
        try( InputStream is = amgr.open(asset_filename); OutputStream os = new FileOutputStream( out_file ) ) {
            copyStream( is, os );
            os.flush();
        }
    }

    public static String computeBase64Sha1ForFile(File f) {
        return computeBase64ShaForFile( f, "SHA-1" );
    }

    /**
     * Returns null if the file is missing or can't be read whole, or algo is unknown to
     * MessageDigest, else the Base64 digest of the file.
     */
    public static String computeBase64ShaForFile( File f, String algo ) {

        if( !f.exists() ) return null;

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algo);
        } catch( NoSuchAlgorithmException e ) {
            Log.e( TAG, algo + " algorithm not available" );
            return null;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(f);

            int read = 0;
            final byte[] buffer = new byte[8192];

            // The loop ends only when read returns -1; a zero-length read writes nothing and does
            // not end it.
            while (read != -1) {
                read = in.read(buffer);
                if (read > 0)
                    md.update(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e( TAG, "failed to read file content" );
            return null;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e( TAG, "unable to close file input stream" );
                }
        }
        byte[] sha1hash = null;
        if (md != null)
            sha1hash = md.digest();

        if( sha1hash == null )
            return "";

        // Base64.DEFAULT adds a line break at the end, which trim removes; a 20-byte SHA-1 digest
        // gives 28 characters.
        String base64 = Base64.encodeToString( sha1hash, Base64.DEFAULT );

        return base64.trim();
    }

    /**
     * Reads the file the same way as computeBase64ShaForFile but returns the digest as uppercase
     * hex. It returns null for a missing file, an unknown algorithm or a read failure, and logs
     * only the read failure.
     */
    public static String computeChecksumForFile( File f, String algo ) {

        if( !f.exists() ) return null;

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algo);
        } catch( NoSuchAlgorithmException e ) {

            return null;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(f);

            int read = 0;
            final byte[] buffer = new byte[8192];

            while (read != -1) {
                read = in.read(buffer);
                if (read > 0)
                    md.update(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e( TAG, "failed to read file content" );
            return null;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e( TAG, "unable to close file input stream" );
                }
        }
        byte[] hash = null;
        if (md != null)
            hash = md.digest();

        if( hash == null )
            return "";

        String hashString = convertHashToString( hash );

        return hashString.trim();
    }

    private static String convertHashToString( byte[] hashBytes) {
        StringBuilder sb = new StringBuilder();
        for (byte hashByte : hashBytes) {
            // Adding 0x100 forces three hex digits so that substring(1) keeps a leading zero: byte
            // 0x0a gives 0x10a, "10a", then "0a". Each byte yields two characters, so SHA-1 gives
            // 40.
            sb.append(Integer.toString((hashByte & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Copies until end of stream in 1 KB chunks; neither stream is flushed or closed here, so the
     * caller owns both.
     */
    public static void copyStream( InputStream is, OutputStream os ) throws IOException {
        int read = 0;
        final byte[] buffer = new byte[1024];

        while (read != -1) {
            read = is.read(buffer);
            if (read > 0)
                os.write(buffer, 0, read);
        }
    }

    public static void deleteFile( File file ) {
        if( !file.exists() ) return;
        // If deletion fails now, deleteOnExit queues another attempt for when the VM exits.
        if( !file.delete() )
            file.deleteOnExit();
    }

    public static void deleteFiles( List<File> files ) {
        if( files == null ) return;
        for( File f : files ) {
            deleteFile( f );
        }
    }

    /**
     * Returns true if the path already exists, even as a regular file, or if mkdirs creates it
     * along with any missing parents.
     */
    public static boolean prepareDir( String path ) {
        File d = new File( path );
        if( !d.exists() )
            return d.mkdirs();
        return true;
    }

    /**
     * Cuts ext off the end of each file whose name ends with it, so "/d/a.db.bak" with ".bak" goes
     * back to "/d/a.db". Unlike addExtension, a failed rename is logged and skipped. The result
     * holds only renamed files and leaves out names without ext.
     */
    public static List<File> removeExtension( List<File> files, String ext ) {
        ArrayList<File> out = new ArrayList<>();
        if( files == null ) return out;
        for( File f : files ) {
            if( f.getName().endsWith( ext ) ) {
                String path = f.getAbsolutePath();
                File out_file = new File( path.substring( 0, path.length() - ext.length() ) );
                if( !f.renameTo( out_file ) )
                {
                    Log.w( TAG, "Failed to remove extension " + ext + " from " + f.getAbsolutePath() );
                    continue;
                }
                out.add( out_file );
            }
        }
        return out;
    }

    /**
     * Writes text as UTF-8 through an Okio buffered sink and replaces any existing content; the
     * sink is closed even if the write fails.
     */
    public static File writeTextToFile( String filepath, String text ) throws IOException {
        File f = new File( filepath );
        try( BufferedSink bs = Okio.buffer( Okio.sink( f ) ) ) {
            bs.writeUtf8( text );
            bs.flush();
        }
        return f;
    }

}
