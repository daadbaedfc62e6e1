/*
 * Stand-in of the host platform's API: hands out loggers that write through SLF4J.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = LoggerFactory.getLogger(type);
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                logger.info(format, args);
            }

            @Override
            public void warn(String format, Object... args) {
                logger.warn(format, args);
            }

            @Override
            public void debug(String format, Object... args) {
                logger.debug(format, args);
            }

            @Override
            public void error(String message, Throwable t) {
                logger.error(message, t);
            }
        };
    }
}
