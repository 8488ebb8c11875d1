/*
 * Unpacks zip archives in the background and reports progress over EventBus. decompress queues
 * each archive on one worker thread, so archives unpack one at a time in the order they were asked
 * for. run first opens the archive with ZipFile only to count its entries, then posts a started
 * event. It then streams the entries to disk with unzip, posting after each one, and ends with a
 * done event that carries the result. Each post sends a fresh copy of the shared progress state,
 * so subscribers never see a posted event change under them.
 */
package com.alvavex.svenbenny.mibkit.utils;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import de.greenrobot.event.EventBus;

/**
 * Unpacks issue archives (zip format, e.g. "&lt;id&gt;.mib") one after another on a worker thread,
 * posting a DecompressEvent when it starts, after each entry and when it is done.
 */
public class Decompressor {

    private static final String TAG = "Decompressor";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * With no destination the archive is unpacked beside itself into a directory named as
     * IssueManager reads the issue id from it: "/a/b/123-2.mib" goes to "/a/b/123".
     */
    public void decompress(final String path, final String destination) {
        // The destination is settled on the caller's thread before the job is queued, so the job
        // never sees a null destination.
        worker.execute(() -> run(path, destination != null ? destination : defaultDestination(path)));
    }

    /**
     * Strips the last extension, then everything from the last hyphen. The greater-than-zero
     * checks keep a leading dot or hyphen, so ".mib" stays ".mib" while "123.mib" becomes "123". A
     * path with no parent directory gives a bare relative name.
     */
    static String defaultDestination(String path) {
        File archive = new File(path);
        String name = archive.getName();
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        if (name.lastIndexOf('-') > 0) {
            name = name.substring(0, name.lastIndexOf('-'));
        }
        return new File(archive.getParentFile(), name).getPath();
    }

    private void run(final String path, final String destination) {
        final DecompressEvent state = new DecompressEvent(path, destination);
        // If the count fails, the total stays unset and unpacking is still tried; unzip then
        // throws if it finds no entries.
        try (ZipFile zip = new ZipFile(path)) {
            state.mNumOfEntries = zip.size();
        } catch (IOException e) {
            Logger.error(TAG, "Not an archive: " + path, e);
        }
        post(state, true, false);
        try (InputStream in = new FileInputStream(path)) {
            // Every entry counts, directories included, so progress climbs toward the ZipFile
            // total.
            unzip(in, new File(destination), () -> {
                state.mProgress++;
                post(state, false, false);
            });
            // Set only when unzip returned without throwing.
            state.result = true;
        } catch (IOException e) {
            Logger.error(TAG, "Cannot decompress " + path, e);
        }
        // The done event is posted on success and failure alike; its result tells them apart.
        post(state, false, true);
    }

    private static void post(DecompressEvent state, boolean started, boolean done) {
        DecompressEvent event = new DecompressEvent(state.mMIBPath, state.mDecompressPath);
        event.isStarted = started;
        event.isDone = done;
        event.result = state.result;
        event.mProgress = state.mProgress;
        event.mNumOfEntries = state.mNumOfEntries;
        EventBus.getDefault().post(event);
    }

    /**
     * Unpacks a zip stream into destination, calling onEntry (if any) after each entry.
     */
    public static void unzip(InputStream in, File destination, Runnable onEntry) throws IOException {
        // in is left open here, and run's try-with-resources closes the file stream.
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in));
        byte[] buffer = new byte[16384];
        int entries = 0;
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            File file = new File(destination, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                // Parents are made for every file, since an archive need not list a directory
                // entry before its files.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            entries++;
            if (onEntry != null) {
                onEntry.run();
            }
        }
        // ZipInputStream yields no entries, rather than an error, for a stream that is not a zip
        // or for an empty archive, so zero entries is turned into a failure here.
        if (entries == 0) {
            throw new IOException("Not an archive");
        }
    }
}
