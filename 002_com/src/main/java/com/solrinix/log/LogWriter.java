package com.solrinix.log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A server log. Levels: 1 error, 2 info, 3 debug; a message is written when its level is at most
 * the log level (default 2).
 */
public class LogWriter {
    public static final int ERROR = 1;
    public static final int INFO = 2;
    public static final int DEBUG = 3;

    private final String name;
    private final PrintWriter out;
    private volatile int logLevel = INFO;

    /** A log written to System.err. */
    public LogWriter(String name) {
        this(name, System.err);
    }

    public LogWriter(String name, PrintStream stream) {
        this.name = name;
        this.out = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8), true);
    }

    /** A log appended to the given file. */
    public LogWriter(String name, String fileName) throws IOException {
        this.name = name;
        this.out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName, true), StandardCharsets.UTF_8), true);
    }

    public String getName() {
        return name;
    }

    public void setLogLevel(int level) {
        this.logLevel = level;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public boolean isInfoLevel() {
        return logLevel >= INFO;
    }

    public void log(String msg, int level) {
        if (level > logLevel) {
            return;
        }
        String tag = level <= ERROR ? "ERROR" : level == INFO ? "INFO" : "DEBUG";
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        synchronized (out) {
            out.println(time + " " + tag + " [" + name + "] " + msg);
        }
    }

    public void info(String msg) {
        log(msg, INFO);
    }

    public void debug(String msg) {
        log(msg, DEBUG);
    }
}
