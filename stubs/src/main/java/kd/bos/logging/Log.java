// Stands in for the platform: a logger printing to stdout/stderr with {} placeholders.
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * There is no level check, so every info line is printed, where the platform's logger obeys
     * its configured level.
     */
    public void info(String msg, Object... args) {
        print(System.out, "INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        print(System.err, "WARN", msg, args);
    }

    public void warn(Throwable t) {
        print(System.err, "WARN", String.valueOf(t), t);
    }

    public void error(String msg, Object... args) {
        print(System.err, "ERROR", msg, args);
    }

    public void error(Throwable t) {
        print(System.err, "ERROR", String.valueOf(t), t);
    }

    private void print(PrintStream out, String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        String text = msg == null ? "null" : msg;
        int from = 0;
        int at;
        while ((at = text.indexOf("{}", from)) >= 0 && used < args.length) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        Throwable thrown = null;
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
        }
        String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        synchronized (out) {
            out.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
            if (thrown != null) {
                thrown.printStackTrace(out);
            }
        }
    }
}
