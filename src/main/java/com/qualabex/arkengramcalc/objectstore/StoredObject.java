package com.qualabex.arkengramcalc.objectstore;

import android.content.Context;

import com.qualabex.arkengramcalc.App;
import com.qualabex.utils.misc;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * An object kept under the app's storage path as the one file in the folder type/name. Type, name
 * and file name are URL-escaped, so any name makes a single folder.
 */
public class StoredObject {
    private final File _file;

    private StoredObject(File file) {
        _file = file;
    }

    private static File typeFolder(Context context, String type) {
        return new File(((App) context.getApplicationContext()).getStoragePath(), misc.escapeForURL(type));
    }

    private static StoredObject fromFolder(File folder) {
        final File[] files = folder.listFiles();
        if (files == null || files.length == 0)
            return null;
        return new StoredObject(files[0]);
    }

    /** Returns null when there is no such object. */
    public static StoredObject get(Context context, String type, String name) {
        return fromFolder(new File(typeFolder(context, type), misc.escapeForURL(name)));
    }

    public static StoredObject put(Context context, String type, String name, byte[] data) {
        return put(context, type, name, data, "data");
    }

    /**
     * Replaces any object of that type and name. Returns null if the file could not be written.
     */
    public static StoredObject put(Context context, String type, String name, byte[] data, String fileName) {
        final File folder = new File(typeFolder(context, type), misc.escapeForURL(name));
        deleteFolder(folder);
        folder.mkdirs();
        final File file = new File(folder, misc.escapeForURL(fileName));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return new StoredObject(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<StoredObject> list(Context context, String type) {
        final List<StoredObject> objects = new LinkedList<>();
        final File[] folders = typeFolder(context, type).listFiles();
        if (folders != null) {
            // In name order, so every start lists the objects alike.
            Arrays.sort(folders);
            for (File folder : folders) {
                final StoredObject obj = fromFolder(folder);
                if (obj != null)
                    objects.add(obj);
            }
        }
        return objects;
    }

    public static void delete(Context context, StoredObject obj) {
        deleteFolder(obj._file.getParentFile());
    }

    private static void deleteFolder(File folder) {
        final File[] files = folder.listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
        folder.delete();
    }

    public File getFile() {
        return _file;
    }

    /** Returns null if the file could not be read. */
    public byte[] getData() {
        try (DataInputStream in = new DataInputStream(new FileInputStream(_file))) {
            final byte[] data = new byte[(int) _file.length()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
