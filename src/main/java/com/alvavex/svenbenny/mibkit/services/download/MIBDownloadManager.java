/*
 * Keeps a map of tasks keyed by url without query, and runs each one on a single worker thread.
 * enqueue stores a task and hands its FutureTask to the worker from the main thread. run then
 * fetches an archive, a reader issue (issue.xml, then its verticals) or one vertical, and ends in
 * onDownloadComplete or stopped. Stopping is cooperative: remove and shutdown set stopReason and
 * cancel a task that has not started; a running task's stream throws at its next read. enqueue,
 * remove and shutdown all lock the manager, so a task's future is set before either of the others
 * can see the task.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.parser.IssueParser;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService.DownloadListener;
import com.alvavex.svenbenny.mibkit.utils.Decompressor;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import static com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService.*;

/**
 * The download queue of MIBDownloadService (its binder). Downloads run one at a time on a worker
 * thread, over HTTP, and their listeners are called on that thread, but for onDownloadQueued, which
 * the queueing caller hears at once. A download begins once the main thread's current turn is
 * over, as a started service's command would, so what the caller does right after queueing comes
 * before anything it hears of the download. A download is known by its url without the query, so
 * the session token may be left off when asking about it.
 */
public class MIBDownloadManager extends Binder {

    private static final String TAG = "MIBDownloadManager";
    /** Carries the auth token the caller passes. */
    public static final String AUTH_HEADER = "X-Auth-Token";
    /** Content types whose content url is an archive of the whole issue directory. */
    static final List<String> ARCHIVE_TYPES = Arrays.asList("pdf", "html", "video");
    /**
     * Connect and read timeout of every request, in milliseconds.
     */
    private static final int TIMEOUT = 30000;

    private final MIBDownloadService service;
    /**
     * A single thread, so downloads run strictly one after another in the order their posts reach
     * it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Used to delay each hand-over to the worker until the main looper's current message is done.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Queued and running tasks by keyOf(url); a task leaves on completion, failure, remove or
     * shutdown.
     */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    /**
     * Listeners that every issue task also calls through listeners(task).
     */
    private final CopyOnWriteArrayList<DownloadListener> downloadListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because it is set on the caller's thread and read by downloadReaderIssue on the
     * worker.
     */
    private volatile boolean progressiveDownload;
    /**
     * Written under the manager's lock in hasTracker, read without it in getTracker.
     */
    private volatile Object tracker;

    private static class Task {
        final String url, authToken, destination, contentType;
        /** Null for an issue. */
        final String verticalKey;
        final CopyOnWriteArrayList<DownloadListener> listeners = new CopyOnWriteArrayList<>();
        /** Set when the download is to stop: REASON_CANCELED or REASON_INTERRUPTED. */
        volatile int stopReason;
        /** Set once the listeners heard why the download stopped: remove() tells them, not the worker after it. */
        boolean told;
        /**
         * Assigned inside synchronized enqueue, so remove and shutdown, which take the same lock,
         * never see it null.
         */
        Future<?> future;

        Task(String url, String authToken, String destination, String contentType, String verticalKey) {
            this.url = url;
            this.authToken = authToken;
            this.destination = destination;
            this.contentType = contentType;
            this.verticalKey = verticalKey;
        }
    }

    /**
     * An IOException that carries the REASON_ code run reports when stopReason is still unset.
     */
    private static class Failure extends IOException {
        final int reason;

        Failure(int reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    MIBDownloadManager(MIBDownloadService service) {
        this.service = service;
    }

    /** Queues the issue at url for its issue directory; a url already queued gains the listener. */
    public void enqueue(String url, String authToken, String destination, DownloadListener listener, String contentType) {
        enqueue(new Task(url, authToken, destination, contentType, null), listener);
    }

    /**
     * The url carries the session as its query, but the map key leaves it out, so detachListener
     * finds the task with a null session. The destination is the vertical's own directory, and the
     * null token means no auth header is sent.
     */
    void enqueueVertical(String issueUrl, String sessionId, String issuePath, String verticalKey, DownloadListener listener) {
        enqueue(new Task(verticalUrl(issueUrl, verticalKey, sessionId), null, issuePath + "/verticals/" + verticalKey,
                null, verticalKey), listener);
    }

    private synchronized void enqueue(final Task task, DownloadListener listener) {
        // A task already queued under the same key keeps its own url, token and destination. The
        // new task is dropped, and only its listener is added, without a second onDownloadQueued.
        Task queued = tasks.get(keyOf(task.url));
        if (queued != null) {
            attachListener(task.url, listener);
            return;
        }
        // Each new task starts the service again, because run stops it once the map empties.
        prepare();
        tasks.put(keyOf(task.url), task);
        attachListener(task.url, listener);
        for (DownloadListener each : listeners(task)) {
            each.onDownloadQueued(task.url);
        }
        FutureTask<Void> future = new FutureTask<>(() -> run(task), null);
        task.future = future;
        // Posting instead of executing here puts the start after the main thread's current turn. A
        // remove() in that turn cancels the future, and the check below then never hands it to the
        // worker.
        main.post(() -> {
            if (!future.isCancelled()) {
                worker.execute(future);
            }
        });
    }

    /** Cancels the download: its listeners hear REASON_CANCELED and its files are deleted. */
    public synchronized void remove(String url) {
        // Taking the task out of the map first lets a later enqueue of the same url make a fresh
        // task; the old task's run then removes only its own entry.
        Task task = tasks.remove(keyOf(url));
        if (task != null) {
            task.stopReason = REASON_CANCELED;
            // cancel(false) succeeds only when run has not begun, and then the listeners are told
            // here. A running task instead fails at its next read, or at the check after its last
            // bytes, and run tells them.
            if (task.future.cancel(false)) {
                stopped(task);
            }
        }
    }

    public boolean isQueued(String url) {
        // Matches by key, so "a/b?t=1" and "a/b" ask about the same download.
        return tasks.containsKey(keyOf(url));
    }

    public void attachListener(String url, DownloadListener listener) {
        Task task = tasks.get(keyOf(url));
        // Does nothing if the url is not queued or the listener is null; addIfAbsent keeps one
        // listener from hearing twice.
        if (task != null && listener != null) {
            task.listeners.addIfAbsent(listener);
        }
    }

    void detachListener(String url, DownloadListener listener) {
        Task task = tasks.get(keyOf(url));
        if (task != null) {
            task.listeners.remove(listener);
        }
    }

    /** Hears every issue download (not the verticals the reader asks for). */
    public void addDownloadListener(DownloadListener listener) {
        downloadListeners.addIfAbsent(listener);
    }

    public void removeDownloadListener(DownloadListener listener) {
        downloadListeners.remove(listener);
    }

    /** On: a reader issue is complete with its issue.xml, its verticals come as the reader asks. */
    public void setProgressiveDownload(boolean progressiveDownload) {
        this.progressiveDownload = progressiveDownload;
    }

    /** Keeps the service started, so downloads go on when its clients unbind. */
    public void prepare() {
        service.startService(new Intent(service, MIBDownloadService.class));
    }

    public Object getTracker() {
        return tracker;
    }

    /** The tracker is the app's class: with none kept yet, a cls(Context) is made and kept. */
    public synchronized boolean hasTracker(Class<?> cls) {
        // Only the first tracker made is kept. A later call with another class returns false and
        // does not replace it, and a class without a public (Context) constructor leaves tracker
        // null and returns false.
        if (tracker == null) {
            try {
                tracker = cls.getConstructor(Context.class).newInstance(service.getApplicationContext());
            } catch (ReflectiveOperationException e) {
                Logger.error(TAG, "Cannot make a " + cls.getName(), e);
            }
        }
        return cls.isInstance(tracker);
    }

    synchronized void shutdown() {
        // Tasks that have not started are cancelled and told REASON_INTERRUPTED now; running ones
        // see the reason at their next read. worker.shutdown lets the running one go on but
        // refuses new work.
        for (Task task : tasks.values()) {
            task.stopReason = REASON_INTERRUPTED;
            if (task.future.cancel(false)) {
                stopped(task);
            }
        }
        tasks.clear();
        worker.shutdown();
    }

    private void run(Task task) {
        File dir = new File(task.destination);
        try {
            // A vertical task's destination is the vertical directory itself, filled through a
            // .part directory.
            if (task.verticalKey != null) {
                unpackVertical(task, task.url, dir);
            } else {
                dir.mkdirs();
                // The marker is made before any byte lands and deleted only after success, so an
                // issue that failed or was interrupted still reads as downloading.
                File marker = new File(dir, DOWNLOADING_MARKER);
                marker.createNewFile();
                // Archive types unzip straight into the issue directory, and their stream reports
                // byte progress; other types are reader issues.
                if (ARCHIVE_TYPES.contains(task.contentType)) {
                    try (InputStream in = open(task, task.url, dir, true)) {
                        Decompressor.unzip(in, dir, null);
                    }
                } else {
                    downloadReaderIssue(task, dir);
                }
                marker.delete();
            }
            // A stop that comes after the last read is never seen by the stream, so it is turned
            // into a failure here and not reported as complete.
            if (task.stopReason != 0) {
                throw new Failure(task.stopReason, "Stopped after its last bytes");
            }
            // The two-argument remove drops only this task's entry and leaves alone a newer task
            // queued under the same key after a remove().
            tasks.remove(keyOf(task.url), task);
            for (DownloadListener listener : listeners(task)) {
                listener.onDownloadComplete(task.url);
            }
        } catch (IOException e) {
            tasks.remove(keyOf(task.url), task);
            // A stop set by remove or shutdown keeps its reason and is not logged. Otherwise a
            // Failure gives its own reason, and any other IOException gives REASON_IO.
            if (task.stopReason == 0) {
                Logger.error(TAG, "Download failed: " + task.url, e);
                task.stopReason = e instanceof Failure ? ((Failure) e).reason : REASON_IO;
            }
            stopped(task);
        } finally {
            // Runs after success and failure alike; with nothing left queued the service stops
            // itself until the next enqueue starts it.
            if (tasks.isEmpty()) {
                service.stopSelf();
            }
        }
    }

    /** issue.xml first, then (unless progressive) every vertical not on disk yet. */
    private void downloadReaderIssue(Task task, File dir) throws IOException {
        // withPath keeps the url's query, so a token carried there also reaches issue.xml; no byte
        // progress is reported here.
        try (InputStream in = open(task, withPath(task.url, "/" + IssueParser.ISSUE_FILE), dir, false)) {
            FileUtils.copyInputStreamToFile(in, new File(dir, IssueParser.ISSUE_FILE));
        }
        // Listeners hear about issue.xml before any vertical, so in progressive mode they know the
        // issue can already be opened.
        for (DownloadListener listener : listeners(task)) {
            listener.onMetadataDownloaded(task.url);
        }
        if (progressiveDownload) {
            return;
        }
        // unpackVertical skips verticals already unpacked, so a retried download fetches only the
        // missing ones. Progress counts verticals: 3 of 5 after the third.
        List<VerticalListElement> verticals = IssueParser.parse(dir.getPath()).verticals;
        for (int i = 0; i < verticals.size(); i++) {
            String key = verticals.get(i).key;
            unpackVertical(task, withPath(task.url, "/verticals/" + key + ".zip"), new File(dir, "verticals/" + key));
            for (DownloadListener listener : listeners(task)) {
                listener.onDownloadProgress(task.url, i + 1, verticals.size());
            }
        }
    }

    /** Unpacks into "&lt;vertical&gt;.part" first, so the vertical is whole or not there. */
    private void unpackVertical(Task task, String url, File vertical) throws IOException {
        // An existing directory is taken as complete, which the rename below ensures.
        if (vertical.isDirectory()) {
            return;
        }
        File part = new File(vertical.getPath() + ".part");
        // Clears a .part left by an earlier failed attempt so stale files do not mix in.
        FileUtils.deleteQuietly(part);
        try (InputStream in = open(task, url, part, false)) {
            Decompressor.unzip(in, part, null);
        }
        // The vertical appears under its final name only once it is fully unpacked.
        if (!part.renameTo(vertical)) {
            throw new IOException("Cannot move " + part);
        }
    }

    /** Tells the listeners why the download ended; a cancelled one's files go. */
    private void stopped(Task task) {
        // The told flag, guarded by the task's lock, lets the listeners hear of the stop at most
        // once.
        synchronized (task) {
            if (!task.told) {
                task.told = true;
                for (DownloadListener listener : listeners(task)) {
                    listener.onDownloadFailed(task.url, task.stopReason);
                }
            }
        }
        // Cancelling an issue deletes its whole directory; cancelling a vertical deletes only its
        // .part, so a vertical already moved into place stays.
        if (task.stopReason == REASON_CANCELED) {
            FileUtils.deleteQuietly(new File(task.destination + (task.verticalKey != null ? ".part" : "")));
        }
    }

    private List<DownloadListener> listeners(Task task) {
        // A copy, so listeners may attach or detach during callbacks; vertical tasks leave out the
        // global listeners.
        List<DownloadListener> all = new ArrayList<>(task.listeners);
        if (task.verticalKey == null) {
            all.addAll(downloadListeners);
        }
        return all;
    }

    /** GETs url with the auth token; the stream stops a stopped download and, with report, tells the bytes. */
    private InputStream open(final Task task, String url, File target, final boolean report) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        if (task.authToken != null) {
            connection.setRequestProperty(AUTH_HEADER, task.authToken);
        }
        int code = connection.getResponseCode();
        // Any status other than 200, 206 included, fails with REASON_HTTP.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new Failure(REASON_HTTP, url + " answered " + code);
        }
        // This is -1 when the server sends no length, and -1 never exceeds the usable space, so
        // the check below passes.
        final long total = connection.getContentLengthLong();
        File existing = target.getAbsoluteFile();
        // The target may not exist yet, so the space is measured on its nearest existing ancestor.
        while (!existing.exists()) {
            existing = existing.getParentFile();
        }
        if (total > existing.getUsableSpace()) {
            connection.disconnect();
            throw new Failure(REASON_INSUFFICIENT_SPACE, url + " needs " + total + " bytes");
        }
        return new FilterInputStream(connection.getInputStream()) {
            long count, reported;

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Checked before every read, so a stopped download ends within one read, or at
                // most one read timeout.
                if (task.stopReason != 0) {
                    throw new Failure(task.stopReason, "Stopped");
                }
                int n = super.read(buffer, offset, length);
                // End of stream returns -1, which must not lower the count.
                count += Math.max(n, 0);
                // Reports after each 65536 new bytes and at the end. With total 100000 and
                // 8192-byte reads, it reports at 65536 and at 100000; with total -1 only the byte
                // steps report.
                if (report && n > 0 && (count - reported >= 65536 || count == total)) {
                    reported = count;
                    for (DownloadListener listener : listeners(task)) {
                        listener.onDownloadProgress(task.url, count, total);
                    }
                }
                return n;
            }
        };
    }

    static String keyOf(String url) {
        // "a/b?t=1" gives "a/b"; a url without "?" is its own key.
        return url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
    }

    /** Appends path to the url's path, keeping its query. */
    static String withPath(String url, String path) {
        // withPath("a/b/?t=1", "/issue.xml"): the key "a/b/" loses its trailing slashes to "a/b",
        // the path is added, and "?t=1" is put back, giving "a/b/issue.xml?t=1".
        String base = keyOf(url).replaceAll("/+$", "");
        return base + path + url.substring(keyOf(url).length());
    }

    static String verticalUrl(String issueUrl, String verticalKey, String sessionId) {
        // verticalUrl("a/b", "v1", "s") gives "a/b/verticals/v1.zip?session_token=s"; with a null
        // session no query is added.
        return withPath(issueUrl, "/verticals/" + verticalKey + ".zip") + (sessionId != null ? "?session_token=" + sessionId : "");
    }
}
