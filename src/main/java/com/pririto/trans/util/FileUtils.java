/*
 * Static helpers for files that each stand alone: one empties a folder tree, one reads a whole
 * file as UTF-8 text, one appends UTF-8 text, and one turns a file into a Uri that another app can
 * open. Each method opens and closes its own streams, so no call depends on an earlier one.
 */
package com.pririto.trans.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * Deletes everything inside the folder and keeps the folder.
     */
    public static void deleteFolderSubFiles(File folder) {
        if (folder == null) {
            return;
        }
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a folder or cannot be listed, so a plain
        // file or an unreadable folder is left alone.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // A folder is emptied before its own delete, because File.delete fails on a folder
                // that still has entries.
                deleteFolderSubFiles(f);
            }
            // The boolean result is not checked, so a file that cannot be deleted is skipped
            // quietly and the loop goes on.
            f.delete();
        }
    }

    /**
     * The whole file as UTF-8 text.
     */
    public static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The bytes are decoded only after the whole file is read, so a multi-byte character
            // split across two 8192-byte reads still decodes as one character.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * From Android N on, a content:// uri of the manifest's FileProvider
     * ("<package>.fileprovider"); before that a file:// uri.
     */
    public static Uri getUriForFile(Context context, File file) {
        if (Utils.hasN()) {
            // The authority must match a FileProvider declared in the app's manifest, or
            // getUriForFile throws IllegalArgumentException.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Appends the text as UTF-8, creating the file if needed.
     */
    public static void writeFileAppend(File file, String text) throws IOException {
        // Passing true to FileOutputStream opens the file for append, and try-with-resources
        // flushes and closes the writer even when write throws.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }
}
