package com.cydaza.scan.dev.newland;

import com.cydaza.scan.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for the Newland engines' vendor files (decode database, xml archive).
 */
public class NewlandScanUtil {
    private static final String TAG = "NewlandScanUtil";

    /** Copies src over dst; true on success. */
    public static boolean copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile: " + src + " -> " + dst + " failed: " + e);
            return false;
        }
    }

    /** Unpacks the zip archive into dstDir; true on success. */
    public static boolean unzip(String zip, String dstDir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            File root = new File(dstDir).getCanonicalFile();
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(root, entry.getName()).getCanonicalFile();
                if (!target.toPath().startsWith(root.toPath())) {
                    Log.e(TAG, "unzip: entry outside " + dstDir + ": " + entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzip: " + zip + " -> " + dstDir + " failed: " + e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
