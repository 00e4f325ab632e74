package com.solrinix.client;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request of named items (strings and files) used as the argument of
 * {@link SecureAccesser#commitRequest(int, int, Object)} for uploads and downloads. A file item
 * travels as its name and bytes; on the server it reads back as a {@link FileContent}.
 */
public class HTTPRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A file item as the server receives it. */
    public static class FileContent implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String name;
        public final byte[] bytes;

        public FileContent(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    private transient LinkedHashMap<String, Object> items = new LinkedHashMap<String, Object>();
    private transient HTTPRequestMonitor monitor;

    public HTTPRequest() {
    }

    /** A request of one item "0" holding the given (file) name. */
    public HTTPRequest(String name) {
        addItem("0", name);
    }

    public void addItem(String name, String value) {
        items.put(name, value);
    }

    public void addItem(String name, File file) {
        items.put(name, file);
    }

    public void setProgressMonitor(HTTPRequestMonitor monitor) {
        this.monitor = monitor;
    }

    public HTTPRequestMonitor getProgressMonitor() {
        return monitor;
    }

    /** Bytes of all items: file lengths plus the UTF-8 length of the strings. */
    public int getContentLength() {
        long n = 0;
        for (Object v : items.values()) {
            if (v instanceof File) {
                n += ((File) v).length();
            } else if (v instanceof FileContent) {
                n += ((FileContent) v).bytes.length;
            } else if (v != null) {
                n += v.toString().getBytes(StandardCharsets.UTF_8).length;
            }
        }
        return (int) Math.min(n, Integer.MAX_VALUE);
    }

    public List<String> getItemNames() {
        return new ArrayList<String>(items.keySet());
    }

    /** A String item, a {@link FileContent} (on the server) or a File (on the client). */
    public Object getItem(String name) {
        return items.get(name);
    }

    /** The file name of a file item, or the value of a string item. */
    public String getFileName(String name) {
        Object v = items.get(name);
        if (v instanceof FileContent) {
            return ((FileContent) v).name;
        }
        if (v instanceof File) {
            return ((File) v).getName();
        }
        return (String) v;
    }

    /** The bytes of a file item, or null when the item is not a file. */
    public byte[] getFileBytes(String name) throws IOException {
        Object v = items.get(name);
        if (v instanceof FileContent) {
            return ((FileContent) v).bytes;
        }
        if (v instanceof File) {
            return Files.readAllBytes(((File) v).toPath());
        }
        return null;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        LinkedHashMap<String, Object> wire = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : items.entrySet()) {
            Object v = e.getValue();
            if (v instanceof File) {
                File f = (File) v;
                v = new FileContent(f.getName(), Files.readAllBytes(f.toPath()));
            }
            wire.put(e.getKey(), v);
        }
        out.writeObject(wire);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        items = (LinkedHashMap<String, Object>) in.readObject();
    }
}
