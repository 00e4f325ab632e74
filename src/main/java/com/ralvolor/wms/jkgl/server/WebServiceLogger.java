package com.ralvolor.wms.jkgl.server;

import com.solrinix.log.LogWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The interface logs of the server, one LogWriter per caller name and log:
 * getInstance1 writes to logs/webservice1.log (MES/SAP interface traffic), getInstance2 to
 * logs/webservice2.log (equipment/WCS side). The same name gives the same LogWriter. A log file
 * that cannot be opened falls back to System.err.
 */
public class WebServiceLogger {
    static final String LOG_DIR = "logs";

    private static final Map<String, LogWriter> writers = new HashMap<String, LogWriter>();

    public static LogWriter getInstance1(String name) {
        return getInstance("webservice1.log", name);
    }

    public static LogWriter getInstance2(String name) {
        return getInstance("webservice2.log", name);
    }

    private static synchronized LogWriter getInstance(String fileName, String name) {
        String key = fileName + "|" + name;
        LogWriter lw = writers.get(key);
        if (lw == null) {
            try {
                new File(LOG_DIR).mkdirs();
                lw = new LogWriter(name, new File(LOG_DIR, fileName).getPath());
            } catch (IOException e) {
                lw = new LogWriter(name);
            }
            writers.put(key, lw);
        }
        return lw;
    }
}
