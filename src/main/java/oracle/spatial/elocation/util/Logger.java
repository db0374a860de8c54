package oracle.spatial.elocation.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The dispatcher's logger: one line per message, written to every global output stream when the
 * message's level is at or above the global level (log_level of the logging element: finest,
 * debug, info, warn, error or fatal). log_time and log_thread_name add a time stamp and the
 * thread name to each line. Exceptions are logged with their stack trace at level debug and
 * finest, else by their message.
 */
public class Logger {
    /**
     * A level's number is its index in LEVELS, so keep the two in the same order. readGlobalConfig
     * maps names to indexes, and log filters with <.
     */
    private static final String[] LEVELS = {"FINEST", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
    private static final int FINEST = 0, DEBUG = 1, INFO = 2, WARN = 3, ERROR = 4, FATAL = 5;

    private static volatile int level = INFO;
    private static volatile boolean logTime = true;
    private static volatile boolean logThreadName = false;
    /**
     * Copy-on-write lets log iterate without a lock while the synchronized setters change the
     * list. The list starts with System.err, so messages logged before configuration still appear.
     */
    private static final List<PrintStream> streams = new CopyOnWriteArrayList<PrintStream>(List.of(System.err));

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    /** Replaces every output stream by this one; streams other than System.out/err are closed. */
    public static synchronized void setGlobalOutputStream(PrintStream out) {
        for (PrintStream old : streams) {
            // System.out and System.err are never closed. Neither is the new stream if it was
            // already in the list.
            if (old != System.out && old != System.err && old != out) {
                old.close();
            }
        }
        streams.clear();
        streams.add(out);
    }

    public static synchronized void addGlobalOutputStream(PrintStream out) {
        streams.add(out);
    }

    /** Reads log_level, log_time and log_thread_name; an empty or unknown value changes nothing. */
    public static void readGlobalConfig(Properties props) {
        if (props == null) {
            return;
        }
        // Matching ignores case, so Warn works. An unknown or empty name leaves the level as it
        // was.
        String l = props.getProperty("log_level", "").trim();
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(l)) {
                level = i;
            }
        }
        String time = props.getProperty("log_time", "").trim();
        if (!time.isEmpty()) {
            // Any non-empty value other than true, in any case, turns time stamps off.
            logTime = Boolean.parseBoolean(time);
        }
        String thread = props.getProperty("log_thread_name", "").trim();
        if (!thread.isEmpty()) {
            logThreadName = Boolean.parseBoolean(thread);
        }
    }

    public void finest(Object msg) { log(FINEST, msg); }
    public void debug(Object msg) { log(DEBUG, msg); }
    public void info(Object msg) { log(INFO, msg); }
    public void warn(Object msg) { log(WARN, msg); }
    public void error(Object msg) { log(ERROR, msg); }
    public void fatal(Object msg) { log(FATAL, msg); }

    private void log(int msgLevel, Object msg) {
        // The level check comes first, so filtered messages cost no formatting.
        if (msgLevel < level) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (logTime) {
            // A new SimpleDateFormat is made per line because instances are not thread-safe and
            // log runs on many threads.
            sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ');
        }
        if (logThreadName) {
            sb.append('[').append(Thread.currentThread().getName()).append("] ");
        }
        sb.append(LEVELS[msgLevel]).append(' ').append(name).append(": ");
        // The choice depends on the global level, not the message's. At level info, an exception
        // logged as an error shows only its toString: class name and message.
        if (msg instanceof Throwable && level <= DEBUG) {
            StringWriter sw = new StringWriter();
            ((Throwable) msg).printStackTrace(new PrintWriter(sw));
            sb.append(sw.toString().trim());
        } else {
            sb.append(msg);
        }
        for (PrintStream out : streams) {
            // Flushing after every line keeps the output of several streams current, even if the
            // process stops.
            out.println(sb);
            out.flush();
        }
    }
}
