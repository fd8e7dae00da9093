/*
 * Runs StartRun.run under JUnit with the page argument, exiting 1 on failure.
 */
package standin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: launches MainActivity under Robolectric, its Android host, serves the start
 * page through the activity's own WebViewClient, then plays the page file named by the first
 * argument ("-" reads standard input). StartRun says what a page file may hold.
 */
public final class Start {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("treetell.page", args[0]);
        Result result = new JUnitCore().run(Request.method(StartRun.class, "run"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
