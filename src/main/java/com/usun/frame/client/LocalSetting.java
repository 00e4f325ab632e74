/*
 * Keeps key-value settings in files under ~/.wms: one per server root (global) and one per server
 * root and user name, each a serialized HashMap. getInstance maps the mode to its file and caches
 * one LocalSetting per file path, which loads the file once. Writes update the map and then
 * rewrite the whole file. get(key) falls back from the user store to the global one.
 */
package com.usun.frame.client;

import com.solrinix.client.SecureAccesser;
import com.solrinix.purview.data.UserInfoData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings kept on this computer, in ~/.wms: global ones per system (server root) and user ones
 * per system and user. Each store is a serialized HashMap of option id to value.
 */
public class LocalSetting {
    /**
     * Keyed by file path, so a different user or server root gets its own instance and map.
     */
    private static final Map<String, LocalSetting> instances = new HashMap<String, LocalSetting>();
    private File storeFile;
    private HashMap<String, Object> values;

    private LocalSetting(File storeFile) {
        this.storeFile = storeFile;
        this.values = read(storeFile);
    }

    private static String systemName() {
        String root = SecureAccesser.getServletRoot();
        // Each run of characters other than ASCII letters and digits becomes one underscore, so
        // a:b/c/ becomes a_b_c_. With no root set the name is local.
        return root == null ? "local" : root.replaceAll("[^A-Za-z0-9]+", "_");
    }

    private static synchronized LocalSetting getInstance(boolean global) {
        String name = systemName();
        if (!global) {
            UserInfoData uid = UserInfoData.single;
            // With no logged-in user the user part is _, so every such session shares one file per
            // system.
            name = name + "." + (uid == null ? "_" : uid.getYhm());
        }
        File f = new File(new File(System.getProperty("user.home"), ".wms"), name + ".settings");
        LocalSetting ls = instances.get(f.getPath());
        if (ls == null) {
            ls = new LocalSetting(f);
            instances.put(f.getPath(), ls);
        }
        return ls;
    }

    public static LocalSetting getInstanceForCurrentSystemAndUser() {
        return getInstance(false);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> read(File f) {
        // A missing, empty or unreadable file gives an empty map; errors are only printed.
        if (f.isFile() && f.length() > 0) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                // Only classes in java.lang and java.util may be rebuilt; any other class is
                // rejected and the read fails.
                in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;!*"));
                return (HashMap<String, Object>) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
            }
        }
        return new HashMap<String, Object>();
    }

    private synchronized boolean store() {
        try {
            // On failure the error is printed and false is returned, while the in-memory map keeps
            // its changes.
            storeFile.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(storeFile))) {
                out.writeObject(values);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized Object getValue(String key) {
        return values.get(key);
    }

    public File getStoreFile() {
        return storeFile;
    }

    /** Takes the settings stored in the given file (e.g. downloaded) as this store's content. */
    public synchronized boolean changeStoreFile(File f) {
        if (!f.isFile() || f.length() == 0) {
            return false;
        }
        HashMap<String, Object> loaded = read(f);
        // A file that reads as an empty map is refused, and the current store stays as is.
        if (loaded.isEmpty()) {
            return false; // not a settings file
        }
        try { // the file itself becomes the store, byte for byte
            storeFile.getParentFile().mkdirs();
            java.nio.file.Files.copy(f.toPath(), storeFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The map is replaced only after the copy succeeds, so memory and file agree.
        values = loaded;
        return true;
    }

    public static void put(boolean global, String key, Object value) {
        LocalSetting ls = getInstance(global);
        // Locking the instance keeps the change and the write together against other put, putAll
        // and getValue calls.
        synchronized (ls) {
            ls.values.put(key, value);
            ls.store();
        }
    }

    /** @param store write the store file now */
    public static void putAll(boolean global, Map m, boolean store) {
        LocalSetting ls = getInstance(global);
        synchronized (ls) {
            ls.values.putAll(m);
            // With store false the change stays in memory until a later put or putAll writes the
            // file.
            if (store) {
                ls.store();
            }
        }
    }

    public static Object get(boolean global, String key) {
        return getInstance(global).getValue(key);
    }

    /** The user's value, else the global one. */
    public static Object get(String key) {
        Object v = get(false, key);
        return v != null ? v : get(true, key);
    }

    public static String getString(boolean global, String key) {
        Object v = get(global, key);
        return v == null ? null : v.toString();
    }

    public static Integer getInteger(boolean global, String key) {
        Object v = get(global, key);
        // Integers are returned as they are; other values are parsed from their trimmed text, and
        // unparsable text gives null.
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        try {
            return Integer.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Boolean getBoolean(String key) {
        Object v = get(key);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        // Other values are true only when their trimmed text is "true", ignoring case.
        return Boolean.valueOf(v.toString().trim());
    }
}
