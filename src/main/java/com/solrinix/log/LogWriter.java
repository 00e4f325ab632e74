package com.solrinix.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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

    /** A log written to System.err and appended to the daily file logs/NAME-yyyy-MM-dd.log. */
    public LogWriter(String name) {
        this(name, new PrintStream(tee(System.err, name), true));
    }

    /**
     * A stream that writes to first and appends the same bytes to logs/NAME-yyyy-MM-dd.log of the
     * day of each write (the server's daily log files, which the log viewer reads).
     */
    public static OutputStream tee(final OutputStream first, final String name) {
        return new OutputStream() {
            private String day;
            private OutputStream file;

            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            public synchronized void write(byte[] b, int off, int len) throws IOException {
                first.write(b, off, len);
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                if (!today.equals(day)) {
                    if (file != null) {
                        file.close();
                    }
                    File dir = new File("logs");
                    dir.mkdirs();
                    file = new FileOutputStream(new File(dir, name + "-" + today + ".log"), true);
                    day = today;
                }
                file.write(b, off, len);
            }

            public synchronized void flush() throws IOException {
                first.flush();
                if (file != null) {
                    file.flush();
                }
            }
        };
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
