/*
 * Runs MIBDownloadService under Robolectric against a local HttpServer serving the bundled content
 * folder. A request for a file returns its bytes, a ".zip" request whose base name is a directory
 * returns that directory zipped on the fly, and anything else gets a 404. Every request is logged
 * with its query and X-Auth-Token header, so tests can check the order and the credentials sent.
 * Recorder turns listener callbacks into strings, and its await() pumps the main looper until
 * completion or failure. The gate latch can hold back one path, so a download can be cancelled
 * while it is in progress.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.greenrobot.event.EventBus;

/** Downloads from a small server over the stand-in's content folder, laid out as docs/issue-layout.md says. */
@RunWith(RobolectricTestRunner.class)
public class MIBDownloadServiceTest {

    /**
     * Relative path, resolved against the working directory the tests run in.
     */
    private static final File CONTENT = new File("stubs/backend/data/content");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Opened at most once: by the cancellation test, or by tearDown so that a handler still
     * waiting is released.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Written on the test thread and read on server threads; the empty default matches no request
     * path, since every path starts with /content/.
     */
    private volatile String gatedPath = "";
    private ServiceController<MIBDownloadService> controller;
    private MIBDownloadManager manager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the actual port below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/content/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The header is null when none was sent, which the assertions see as the word "null".
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Auth-Token"));
            if (path.equals(gatedPath)) {
                try {
                    // A held request waits at most five seconds, then is served anyway.
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            File file = new File(CONTENT, path.substring("/content/".length()));
            // For example, /content/101/verticals/v3.zip has no such file, so the .zip is dropped
            // and the folder 101/verticals/v3 is zipped instead.
            File dir = new File(file.getPath().replaceAll("\\.zip$", ""));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : dir.isDirectory() ? zip(dir.toPath()) : null;
            // Length -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/content/";
        controller = Robolectric.buildService(MIBDownloadService.class).create();
        // onBind hands back the manager the tests drive; the service is only created, never
        // started.
        manager = (MIBDownloadManager) controller.get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        // The gate opens before the service is destroyed, so no server thread stays blocked.
        gate.countDown();
        controller.destroy();
        server.stop(0);
    }

    /**
     * Entry names are relative to dir, so unzipping into verticals/v3 rebuilds the same layout;
     * the walk stream is closed by try-with-resources.
     */
    private static byte[] zip(Path dir) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            // The cast lets a filtered Stream feed a for-each loop.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    /** Notes what it hears, in order; await() waits for the end. */
    static class Recorder implements MIBDownloadService.DownloadListener {
        /**
         * Synchronized because callbacks arrive on threads other than the test's.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch ended = new CountDownLatch(1);

        public void onDownloadQueued(String url) {
            heard.add("queued");
        }

        public void onMetadataDownloaded(String url) {
            heard.add("metadata");
        }

        public void onDownloadProgress(String url, long downloaded, long total) {
            heard.add(downloaded + "/" + total);
        }

        public void onIssueDownloaded(String url) {
            heard.add("complete");
            ended.countDown();
        }

        public void onDownloadFailed(String url, int reason) {
            heard.add("failed " + reason);
            ended.countDown();
        }

        /** Lets the main looper run, where downloads begin, until the end. */
        List<String> await() throws InterruptedException {
            // At most 400 waits of 25 ms, about ten seconds, with the main looper idled between
            // waits; the assertion fails if neither end callback came.
            for (int i = 0; i < 400 && !ended.await(25, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(0, ended.getCount());
            return heard;
        }
    }

    @Test
    public void readerIssueComesMetadataFirstThenEachVerticalWithTokens() throws Exception {
        String dir = temp.getRoot() + "/101";
        Recorder issue = new Recorder();
        manager.addDownloadListener(issue);

        // The session token rides in the query and "auth1" is sent as the auth header; the
        // listener was added beforehand, so null is passed here.
        manager.enqueue(base + "101?session_token=s1", "auth1", dir, null, "mib");

        // Metadata comes first, then one progress step per vertical (1/3 to 3/3), then completion.
        assertEquals(List.of("queued", "metadata", "1/3", "2/3", "3/3", "complete"), issue.await());
        assertTrue(new File(dir, "verticals/v1/cover.png").isFile());
        assertTrue(new File(dir, "verticals/v3/thumbnails/v3_stwt_00.jpg").isFile());
        assertTrue(MIBDownloadService.isComplete(dir));
        assertFalse(manager.isQueued(base + "101"));
        // Request 0 is issue.xml and requests 1 to 3 are the vertical zips in order, each carrying
        // the query and the token.
        assertEquals("/content/101/issue.xml?session_token=s1 auth1", requests.get(0));
        assertEquals("/content/101/verticals/v3.zip?session_token=s1 auth1", requests.get(3));
    }

    @Test
    public void progressiveIssueIsCompleteWithItsMetadataAndVerticalsComeAsTheReaderAsks() throws Exception {
        String dir = temp.getRoot() + "/101";
        // In progressive mode the issue completes with its metadata alone, and its verticals stay
        // undownloaded.
        manager.setProgressiveDownload(true);
        Recorder issue = new Recorder();
        manager.enqueue(base + "101", null, dir, issue, null);
        assertEquals(List.of("queued", "metadata", "complete"), issue.await());
        assertTrue(MIBDownloadService.isComplete(dir));
        assertFalse(MIBDownloadService.isDownloaded(dir, "v2"));

        Recorder vertical = new Recorder();
        // A DownloadVerticalEvent on the bus fetches a single vertical, whose listener hears only
        // queued and complete.
        EventBus.getDefault().post(new DownloadVerticalEvent(base + "101", "s1", dir, "v2", vertical, 2));

        assertEquals(List.of("queued", "complete"), vertical.await());
        assertTrue(MIBDownloadService.isDownloaded(dir, "v2"));
        assertTrue(new File(dir, "verticals/v2/s2.png").isFile());
        // The vertical is requested right after issue.xml, with the event's session token and no
        // auth header.
        assertEquals("/content/101/verticals/v2.zip?session_token=s1 null", requests.get(1));
    }

    @Test
    public void unknownIssueFailsWithTheHttpReason() throws Exception {
        Recorder issue = new Recorder();
        // "999.zip" is neither a file nor a directory, so the server answers 404 and the failure
        // reason is REASON_HTTP.
        manager.enqueue(base + "999.zip", null, temp.getRoot() + "/999", issue, "pdf");
        assertEquals(List.of("queued", "failed " + MIBDownloadService.REASON_HTTP), issue.await());
        assertFalse(MIBDownloadService.isComplete(temp.getRoot() + "/999"));
    }

    @Test
    public void removedDownloadIsCancelledAndLeavesNothing() throws Exception {
        String dir = temp.getRoot() + "/101";
        // Holding v2.zip stops the download after the first vertical, which is heard as "1/3".
        gatedPath = "/content/101/verticals/v2.zip";
        Recorder issue = new Recorder();
        manager.enqueue(base + "101?session_token=s1", null, dir, issue, null);
        // Poll the looper, 50 ms apart, until the first vertical is reported.
        for (int i = 0; i < 100 && !issue.heard.contains("1/3"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // The download is removed while v2.zip is held, and then the gate opens so the held
        // request can return.
        manager.remove(base + "101");
        assertFalse(manager.isQueued(base + "101"));
        gate.countDown();

        // The last callback is a failure with REASON_CANCELED, and the issue directory has been
        // deleted.
        assertEquals("failed " + MIBDownloadService.REASON_CANCELED, issue.await().get(issue.heard.size() - 1));
        assertFalse(new File(dir).exists());
    }
}
