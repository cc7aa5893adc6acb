/* Stand-in for the host platform's logger: "{}" placeholders are filled in and the line goes to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String msg, Object... args) {
        write(Level.FINE, msg, args);
    }

    public void info(String msg, Object... args) {
        write(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        write(Level.WARNING, msg, args);
    }

    public void error(String msg, Object... args) {
        write(Level.SEVERE, msg, args);
    }

    public void error(String msg, Throwable e) {
        logger.log(Level.SEVERE, msg, e);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e), e);
    }

    private void write(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[i++]);
            from = at + 2;
        }
        sb.append(msg.substring(from));
        Throwable last = args.length > i && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        logger.log(level, sb.toString(), last);
    }
}
