// Stand-in for com.android.vending.expansion.zipfile.ZipResourceFile (Google Play APK Expansion zip library,
// served by no registry): reads entries of a zip file through java.util.zip.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final ZipFile zip;
    // entries handed out as file descriptors are extracted once into this folder beside the zip
    private final File extractDir;

    public ZipResourceFile(String zipFileName) throws IOException {
        zip = new ZipFile(zipFileName);
        extractDir = new File(zipFileName + ".files");
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = zip.getEntry(assetPath);
        return (entry == null) ? null : zip.getInputStream(entry);
    }

    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipEntry entry = zip.getEntry(assetPath);
        if (entry == null) {
            return null;
        }
        try {
            File file = new File(extractDir, assetPath);
            if (!file.exists() || file.length() != entry.getSize()) {
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                    0, file.length());
        } catch (IOException e) {
            return null;
        }
    }
}
