package kd.bos.logging;

/** Stand-in for the host platform: loggers by class. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
