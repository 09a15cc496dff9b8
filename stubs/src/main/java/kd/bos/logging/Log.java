// Stand-in for the host platform: a named logger writing to standard error.
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Messages may carry "{}" or "{0}", "{1}" ... placeholders filled from the arguments; a Throwable as the last argument
 * is printed with its stack trace. Lowest level written: system property kd.log.level (DEBUG, INFO, WARN, ERROR;
 * default INFO).
 */
public class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Pattern INDEXED = Pattern.compile("\\{(\\d+)}");
    private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR"};

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String msg) {
        write(0, msg, null);
    }

    public void debug(String format, Object... args) {
        write(0, format, args);
    }

    public void info(String msg) {
        write(1, msg, null);
    }

    public void info(String format, Object... args) {
        write(1, format, args);
    }

    public void warn(String msg) {
        write(2, msg, null);
    }

    public void warn(String msg, Throwable e) {
        write(2, msg, new Object[]{e});
    }

    public void warn(String format, Object... args) {
        write(2, format, args);
    }

    public void error(String msg) {
        write(3, msg, null);
    }

    public void error(Throwable e) {
        write(3, String.valueOf(e), new Object[]{e});
    }

    public void error(String msg, Throwable e) {
        write(3, msg, new Object[]{e});
    }

    public void error(String format, Object... args) {
        write(3, format, args);
    }

    private static boolean enabled(int level) {
        String min = System.getProperty("kd.log.level", "INFO").trim().toUpperCase();
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(min)) {
                return level >= i;
            }
        }
        return level >= 1;
    }

    private void write(int level, String format, Object[] args) {
        if (!enabled(level)) {
            return;
        }
        Throwable error = null;
        int count = args == null ? 0 : args.length;
        if (count > 0 && args[count - 1] instanceof Throwable t) {
            error = t;
            count--;
        }
        String text = fill(String.valueOf(format), args, count);
        PrintStream err = System.err;
        synchronized (err) {
            err.println(LocalDateTime.now().format(TIME) + " " + LEVELS[level] + " [" + Thread.currentThread().getName()
                    + "] " + name + " - " + text);
            if (error != null) {
                error.printStackTrace(err);
            }
        }
    }

    private static String fill(String format, Object[] args, int count) {
        if (count == 0) {
            return format;
        }
        String text = format;
        if (text.contains("{}")) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (i < count && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[i++]);
                from = at + 2;
            }
            text = sb.append(text.substring(from)).toString();
        }
        Matcher m = INDEXED.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int index = Integer.parseInt(m.group(1));
            String value = index < count ? String.valueOf(args[index]) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        return m.appendTail(sb).toString();
    }
}
