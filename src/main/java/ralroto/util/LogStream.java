package ralroto.util;

import java.io.PrintStream;

/**
 * The one log that every class writes to, on standard error. The level is jcifs's
 * <code>LogStream.level</code>, so one setting governs both.
 */
public class LogStream extends jcifs.util.LogStream {

    private static LogStream inst;

    public LogStream( PrintStream stream ) {
        super( stream );
    }

    /**
     * Synchronized so concurrent first calls create a single instance. The public constructor can
     * still make others.
     */
    public static synchronized LogStream getInstance() {
        if( inst == null ) {
            inst = new LogStream( System.err );
        }
        return inst;
    }
}
