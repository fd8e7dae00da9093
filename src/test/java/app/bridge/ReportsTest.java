/*
 * Checks that the feedback, usage and report routes pass accepted bodies to the report host and
 * send nothing for refused ones. It also checks that a full worker pool answers 429. Each test
 * records the host's line count before it calls the bridge, then reads only the lines added after
 * that. Earlier traffic in the received file therefore cannot disturb the assertions. The pool
 * test blocks every worker on one latch and must release it in its finally block, or the blocked
 * tasks would keep the pool full.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;

import com.selnenor.treetell.preview.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * One JSON object per line, each holding the request path and the raw body the host received;
     * the file may not exist before the first send.
     */
    static final File RECEIVED = new File("target/host/received.jsonl");

    /**
     * The bodies the report host received under the path since the given line count.
     */
    static List<String> received(int from, String path) throws Exception {
        List<String> bodies = new ArrayList<>();
        for (String text : Files.readAllLines(RECEIVED.toPath(), StandardCharsets.UTF_8).subList(from, lines())) {
            JSONObject line = new JSONObject(text);
            if (path.equals(line.getString("path"))) bodies.add(line.getString("body"));
        }
        return bodies;
    }

    static int lines() throws Exception {
        // A missing file counts as zero lines, so a baseline can be taken before the host has
        // written anything.
        return RECEIVED.isFile() ? Files.readAllLines(RECEIVED.toPath()).size() : 0;
    }

    @Test
    public void feedbackAndUsageReachTheHostUnchanged() throws Exception {
        TestApp app = TestApp.start();
        int before = lines();
        // The backslash escape stays as six literal characters in the Java string, so equality at
        // the host shows the body was passed on without re-encoding.
        String feedback = "{\"message\":\"Leaf photo of an oak \\u00e9\",\"rating\":5}";
        // 202 means accepted for sending; the host file is checked only after both calls.
        assertEquals(202, app.call("/api/feedback", "POST", feedback).getInt("status"));
        assertEquals(202, app.call("/api/usage", "POST", "{\"view\":\"list\"}").getInt("status"));
        assertEquals(List.of(feedback), received(before, "/api/feedback"));
        assertEquals(List.of("{\"view\":\"list\"}"), received(before, "/api/usage"));
    }

    @Test
    public void reportsAreSanitizedBeforeTheyAreSent() throws Exception {
        TestApp app = TestApp.start();
        // A 64-character revision, so the report can be seen to carry only its first 16 characters
        // in the shell field.
        app.activity.appUpdater.activeRevision = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        int before = lines();
        assertEquals(202, app.call("/api/report", "POST", "{\"kind\":\"error\",\"message\":\"boom\",\"line\":12,\"platform\":\"ios\"}").getInt("status"));
        JSONObject report = new JSONObject(received(before, "/api/report").get(0));
        // The numeric line arrives as a string, and the page's ios platform is overwritten, so the
        // report is rebuilt rather than passed through as sent.
        assertEquals("12", report.getString("line"));
        assertEquals("android", report.getString("platform"));
        assertEquals("35", report.getString("android"));
        assertEquals("0123456789abcdef", report.getString("shell"));
    }

    @Test
    public void badReportsAndFeedbackAreNotSent() throws Exception {
        TestApp app = TestApp.start();
        int before = lines();
        // Refused in turn: a report with an extra email field, a 301-character message, a report
        // without kind, feedback that is not JSON, and a usage value of 4096 characters.
        assertEquals(400, app.call("/api/report", "POST", "{\"kind\":\"error\",\"message\":\"boom\",\"email\":\"a@b.example\"}").getInt("status"));
        assertEquals(400, app.call("/api/report", "POST", "{\"kind\":\"error\",\"message\":\"" + "x".repeat(301) + "\"}").getInt("status"));
        assertEquals(400, app.call("/api/report", "POST", "{\"message\":\"no kind\"}").getInt("status"));
        assertEquals(400, app.call("/api/feedback", "POST", "not json").getInt("status"));
        assertEquals(400, app.call("/api/usage", "POST", "{\"a\":\"" + "x".repeat(4096) + "\"}").getInt("status"));
        // An unchanged line count shows that none of the refused bodies reached the host.
        assertEquals(before, lines());
    }

    @Test
    public void aFullWorkerPoolAnswers429() throws Exception {
        TestApp app = TestApp.start();
        String csrf = app.csrf();
        CountDownLatch release = new CountDownLatch(1);
        // Both threads busy and the queue of two full: the pool holds four tasks.
        while (app.activity.workerPool.getActiveCount() < 2 || app.activity.workerPool.getQueue().remainingCapacity() > 0) {
            // A rejection can come before the pool's counters show it full; sleeping briefly lets
            // them settle before the loop condition is checked again.
            try {
                // Each task blocks on the shared latch; an interrupt simply ends it.
                app.activity.workerPool.execute(() -> { try { release.await(); } catch (InterruptedException e) { } });
            } catch (RejectedExecutionException full) {
                Thread.sleep(5);
            }
        }
        try {
            assertEquals(429, app.page.request(1, "/api/feedback", "POST", "{}", csrf).getInt("status"));
            assertEquals(429, app.page.request(2, "/api/report", "POST", "{}", csrf).getInt("status"));
            // Only the body is checked here: a GET route answers busy as well.
            JSONObject busy = app.page.request(3, "/api/identification", "GET", "", csrf);
            assertEquals("{\"error\":\"busy\"}", busy.getString("body"));
        } finally {
            // Releasing in finally frees the blocked workers even when an assertion fails.
            release.countDown();
        }
    }
}
