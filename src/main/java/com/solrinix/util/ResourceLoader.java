package com.solrinix.util;

import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Loads bundles and icons from the class path. */
public final class ResourceLoader {
    private static final String[] ICON_FOLDERS = {"resource/images/", "images/", "resource/", ""};
    private static final String[] ICON_TYPES = {"", ".gif", ".png", ".jpg"};

    private ResourceLoader() {
    }

    /**
     * @param name an image name such as "query" (looked for as .gif/.png/.jpg under
     *            resource/images/, images/, resource/ and the root of the class path)
     * @return the icon, or null when there is no such image
     */
    public static Icon createImageIcon(String name) {
        ClassLoader cl = ResourceLoader.class.getClassLoader();
        for (String folder : ICON_FOLDERS) {
            for (String type : ICON_TYPES) {
                URL url = cl.getResource(folder + name + type);
                if (url != null && !url.getPath().endsWith("/"))
                    return new ImageIcon(url);
            }
        }
        return null;
    }

    /** @return the bundle, or an empty bundle when it does not exist (lookups then miss) */
    public static ResourceBundle getBundle(String baseName) {
        try {
            return ResourceBundle.getBundle(baseName);
        } catch (MissingResourceException ex) {
            return new ResourceBundle() {
                protected Object handleGetObject(String key) {
                    return null;
                }

                public Enumeration<String> getKeys() {
                    return Collections.emptyEnumeration();
                }
            };
        }
    }
}
