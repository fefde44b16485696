package app.briteria;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs unexpected errors and turns them into the technical text shown to the user on request.
 */
public final class ErrorReporter
{
    private static final Log log = Log.forCaller();

    private ErrorReporter()
    {
    }

    public static void report( Throwable throwable )
    {
        log.severeThrowable( throwable );
    }

    /**
     * The stack trace with its causes, as printStackTrace writes it.
     */
    public static String describe( Throwable throwable )
    {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace( new PrintWriter( writer ) );
        return writer.toString();
    }
}
