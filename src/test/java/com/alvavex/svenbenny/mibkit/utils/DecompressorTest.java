/*
 * Unpacks small zip archives through Decompressor and checks the DecompressEvent sequence it posts
 * on the default EventBus. Each test writes an archive into a JUnit temporary folder, starts the
 * decompression through decompress and blocks until a done event arrives. It then inspects the
 * collected events and the unpacked files. tearDown unregisters the shared Events subscriber after
 * every test.
 */
package com.alvavex.svenbenny.mibkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class DecompressorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    public static class Events {
        /**
         * Synchronized because the events are posted while the decompression runs, and the test
         * reads the list only after the latch opens; the two need not be on one thread.
         */
        final List<DecompressEvent> posted = Collections.synchronizedList(new ArrayList<>());
        /**
         * Counted down by the first done event only, which is what lets decompress stop waiting.
         */
        final CountDownLatch done = new CountDownLatch(1);

        public void onEvent(DecompressEvent event) {
            posted.add(event);
            if (event.isDone) {
                done.countDown();
            }
        }
    }

    private final Events events = new Events();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    private List<DecompressEvent> decompress(File archive) throws InterruptedException {
        // Registering before the call means no event is missed, including the started one.
        EventBus.getDefault().register(events);
        new Decompressor().decompress(archive.getPath(), null);
        // Fails the test rather than hanging when no done event arrives within 10 seconds.
        assertTrue(events.done.await(10, TimeUnit.SECONDS));
        return events.posted;
    }

    @Test
    public void archiveIsUnpackedBesideItselfUnderTheIssueIdWithStartedProgressAndDone() throws Exception {
        // For an archive named 123-2.mib, the unpacked directory is expected to be 123 beside the
        // archive: the part of the name before the dash.
        File archive = temp.newFile("123-2.mib");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("issue.xml"));
            zip.write("<issue/>".getBytes());
            zip.putNextEntry(new ZipEntry("verticals/v1/a.png"));
            zip.write(1);
        }

        List<DecompressEvent> posted = decompress(archive);

        // Two entries give four events: started, one progress per entry, then done. The progress
        // event at index 2 carries the count 2.
        assertEquals(4, posted.size());
        assertTrue(posted.get(0).isStarted);
        assertEquals(2, posted.get(0).mNumOfEntries);
        assertEquals(2, posted.get(2).mProgress);
        DecompressEvent done = posted.get(3);
        assertTrue(done.isDone && done.result);
        assertEquals(archive.getPath(), done.mMIBPath);
        assertEquals(new File(temp.getRoot(), "123").getPath(), done.mDecompressPath);
        assertEquals("<issue/>", new String(Files.readAllBytes(new File(done.mDecompressPath, "issue.xml").toPath())));
        assertTrue(new File(done.mDecompressPath, "verticals/v1/a.png").isFile());
    }

    @Test
    public void fileThatIsNoArchiveEndsDoneWithoutResult() throws Exception {
        File archive = temp.newFile("124.mib");
        // Plain text fails to open as a zip, so started is expected to be followed directly by a
        // done event whose result is false.
        Files.write(archive.toPath(), "not a zip".getBytes());

        List<DecompressEvent> posted = decompress(archive);

        assertTrue(posted.get(0).isStarted);
        assertTrue(posted.get(1).isDone);
        assertFalse(posted.get(1).result);
    }
}
