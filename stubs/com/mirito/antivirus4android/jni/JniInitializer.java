/*
 * Stand-in for the antivirus engine's native initialisation (a JNI library that can't be had here):
 * prepares the engine's folders under the app's files folder, as PatternUpdater's configuration
 * names them, and writes a licence key to the key path that KeyStatus reads.
 */
package com.mirito.antivirus4android.jni;

import android.content.Context;

import com.brarilia.mavapi.MavapiConfig;
import com.mirito.antivirus4android.PatternUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JniInitializer
{
    private static final JniInitializer instance = new JniInitializer();

    private MavapiConfig config;

    public static JniInitializer getInstance()
    {
        return instance;
    }

    /**
     * @return false when the engine's folders can't be made
     */
    public boolean initialize(Context context)
    {
        config = PatternUpdater.createConfig(context);
        File vdfPath = new File(config.getVDFPath());
        return vdfPath.isDirectory() || vdfPath.mkdirs();
    }

    public void writeLicenseFile(byte[] licenseData) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(config.getKeyPath()))
        {
            out.write(licenseData);
        }
    }

    String getVdfPath()
    {
        return config.getVDFPath();
    }
}
