/*
 * Stand-in of the host platform's API: a logger; {} marks an argument.
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void debug(String format, Object... args);

    void error(String message, Throwable t);
}
