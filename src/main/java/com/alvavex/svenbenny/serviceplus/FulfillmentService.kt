/*
 * A bound Android service that talks to the backend over HttpURLConnection with Gson. Most fetches
 * go through request, which runs call on the single-thread executor, turns any failure into null
 * and posts the answer through the main-thread handler. removeInvalidSubscription and
 * fetchCategories use the blocking call directly instead. Creation queues the config fetch and
 * then the upload of stored analytics events. Config state (appConfig, isConfigReady,
 * configLoading and the callback list) is written by the main-thread completion, and the static
 * instance reaches the running service without binding.
 */
package com.alvavex.svenbenny.serviceplus

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.svenbenny.mibkit.db.AppDatabase
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.amilink.starter2016.R
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import rx.Observable
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The client of the app's backend, bound by the app: it fetches the config, the library, the
 * issues, subscriptions, folders and categories as JSON from the base URL in
 * R.string.fulfillment_base_url, and sends the app's reports and its stored analytics events.
 * Requests run one after another on a background thread; callbacks arrive on the main thread.
 */
class FulfillmentService : Service() {

    inner class LocalBinder : Binder() {
        val service: FulfillmentService
            get() = this@FulfillmentService
    }

    private val binder = LocalBinder()
    private val gson = Gson()
    /** One thread, so requests run in order; it ends when idle. */
    private val executor = ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
    private val main = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write list, so a callback can remove itself while loadConfig's completion is
     * iterating over the callbacks.
     */
    private val configCallbacks = CopyOnWriteArrayList<AppConfigCallback>()
    /**
     * True from the moment a fetch is queued until its answer reaches the main thread. It keeps
     * addAppConfigCallback from queuing a second fetch in the meantime.
     */
    @Volatile private var configLoading = false
    @Volatile private var libraryCallback: LibraryCallback? = null

    /**
     * True only after a fetch returned a config. A later failed fetch turns it false again and
     * sets appConfig to null.
     */
    var isConfigReady = false
    var appConfig: AppConfig? = null
    var configListener: ServicePlusCallbacks.ServicePlusListener? = null
    val isAppConfigLoaded: Boolean
        get() = isConfigReady
    /**
     * Holds the last library fetched successfully; a failed fetch leaves it as it was.
     */
    var library: Library? = null
    var isBound = false
    /** The signed-in user's token, sent with every request; null for an anonymous user. */
    @Volatile var sessionToken: String? = null

    /**
     * Where the issues are kept on the device, the folder the issues page lists, ending with a
     * separator; an issue's directory is this plus its id (docs/issue-layout.md).
     */
    val issuesDirectory: String
        get() = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator
    /**
     * Same path as issuesDirectory, recomputed on each read.
     */
    val baseDir: String
        get() = issuesDirectory
    val appId: String?
        get() = getString(R.string.fulfillment_app_id)
    /** This install's id, made once; downloads authenticate with it. */
    val clientId: String? by lazy {
        // Reuses the stored id, or makes a random UUID and stores it, so the id survives restarts.
        // lazy caches it for the life of this service object.
        val prefs = getSharedPreferences("fulfillment", Context.MODE_PRIVATE)
        prefs.getString("client_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("client_id", it).apply() }
    }
    val fulfillmentToken: String?
        get() = clientId

    override fun onCreate() {
        super.onCreate()
        // The config fetch is queued before the event upload, and the single executor keeps that
        // order.
        instance = this
        loadConfig()
        sendEvents()
    }

    override fun onBind(intent: Intent): IBinder {
        isBound = true
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        isBound = false
        return false
    }

    override fun onDestroy() {
        // Cleared only if the static reference still points to this object, so a newer instance
        // stays reachable.
        if (instance === this) instance = null
        super.onDestroy()
    }

    fun setListener(listener: ServicePlusCallbacks.ServicePlusListener) {
        configListener = listener
    }

    /** The callback gets the config (null when it could not be fetched) each time one arrives, until removed. */
    fun addAppConfigCallback(callback: AppConfigCallback) {
        configCallbacks.add(callback)
        // When a config is ready, the callback gets it on a later main-thread turn unless it was
        // removed first. Otherwise it waits for the pending fetch, or starts one.
        if (isConfigReady) {
            main.post { if (configCallbacks.contains(callback)) callback.onAppConfig(appConfig) }
        } else if (!configLoading) {
            loadConfig()
        }
    }

    fun getAppConfig(callback: AppConfigCallback) = addAppConfigCallback(callback)

    fun removeAppConfigCallback(callback: AppConfigCallback) {
        configCallbacks.remove(callback)
    }

    /** Fetches the config anew, whether or not one is loaded. */
    fun fetchConfig(callback: AppConfigCallback) {
        // The list allows duplicates, so a callback added here and also earlier is called twice
        // for each config.
        configCallbacks.add(callback)
        loadConfig()
    }

    private fun loadConfig() {
        configLoading = true
        // Runs on the main thread; every registered callback gets the same config, or null after
        // any failure.
        request<AppConfig>("GET", "config", null, AppConfig::class.java) { config ->
            configLoading = false
            appConfig = config
            isConfigReady = config != null
            for (callback in configCallbacks) callback.onAppConfig(config)
        }
    }

    fun getLibrary(callback: LibraryCallback, fromLaunchApp: Boolean) {
        libraryCallback = callback
        // The launch flag goes into the query as true or false. sendEvents is queued right after,
        // so events are uploaded once the library request is done.
        request<Library>("GET", "library?launch=$fromLaunchApp", null, Library::class.java) {
            if (it != null) library = it
            callback.onLibrary(it)
        }
        sendEvents()
    }

    /** Reloads the library for whoever asked for it last, as a push asks. */
    fun refresh() {
        libraryCallback?.let { getLibrary(it, false) }
    }

    fun getIssues(callback: IssuesCallback) {
        // A TypeToken carries the element type that erasure drops. An empty list still counts as
        // success; only null means failure.
        request<List<ServicePlusIssue>>("GET", "issues", null, object : TypeToken<List<ServicePlusIssue>>() {}.type) {
            if (it != null) callback.onIssues(it) else callback.onFailure()
        }
    }

    fun getSubscriptions(callback: SubscriptionsCallback) = subscriptions("subscriptions", callback)

    /** The subscriptions the backend holds as owned by this user, for the app to check with the store. */
    fun verifyOwnedSubscriptions(callback: SubscriptionsCallback) = subscriptions("subscriptions/owned", callback)

    private fun subscriptions(path: String, callback: SubscriptionsCallback) {
        request<List<ServicePlusSubscription>>("GET", path, null, object : TypeToken<List<ServicePlusSubscription>>() {}.type) {
            if (it != null) callback.onSubscriptions(it) else callback.onFailure()
        }
    }

    /** Tells the backend the store no longer owns the subscription; blocks, so it is called off the main thread. */
    fun removeInvalidSubscription(sku: String?): Boolean {
        if (sku == null) return false
        return try {
            // Runs on the calling thread, not the executor. The sku is URL-encoded, and only an
            // IOException is turned into false.
            call<Any>("POST", "subscriptions/remove?sku=" + URLEncoder.encode(sku, "UTF-8"), null, null)
            true
        } catch (e: IOException) {
            Logger.w(TAG, "Unable to remove subscription $sku: $e")
            false
        }
    }

    fun getFolders(callback: FoldersCallback) {
        // A failure reaches the callback as null, since there is no separate failure method.
        request<Folders>("GET", "folders", null, Folders::class.java) { callback.onFolders(it) }
    }

    /**
     * The call runs on whatever scheduler the subscriber uses, not on the service's executor. A
     * null answer becomes a NullPointerException that is delivered as an error.
     */
    fun fetchCategories(): Observable<Categories> =
            Observable.fromCallable { call<Categories>("GET", "categories", null, Categories::class.java)!! }

    /** Reports a finished download: onStart now, onFinish once the report is sent or has failed. */
    fun queueDownload(id: Long, format: Int, callback: ServicePlusCallbacks.RefreshCallback) {
        // onStart runs synchronously on the calling thread, while onFinish is posted to the main
        // thread.
        callback.onStart()
        request<Any>("POST", "downloads", mapOf("id" to id, "format" to format), null) { callback.onFinish() }
    }

    fun reportIssue(id: Long, mibId: Int) {
        // There is no callback: the answer is dropped and a failure is only logged.
        request<Any>("POST", "issues/$id/report", mapOf("mib_id" to mibId), null, null)
    }

    /** Keeps the downloaded issue's mib id in its directory (mib_id.txt, docs/issue-layout.md) and tells the backend. */
    fun putMibId(issueId: String, mibId: String) {
        // The file is written, replacing any earlier one, only when the issue's directory already
        // exists. The request goes out either way, with mibId as the raw body rather than as JSON.
        File(issuesDirectory + issueId).takeIf { it.isDirectory }?.let { File(it, "mib_id.txt").writeText(mibId) }
        request<Any>("PUT", "issues/$issueId/mib_id", mibId, null, null)
    }

    /** Sends the analytics events stored by VerticalEventTracker (their @Expose fields), deleting each table's rows once sent. */
    private fun sendEvents() = executor.execute {
        try {
            // The tables go in the order app, issue, vertical. An exception in one table stops the
            // rest, so its events and those of later tables wait for the next upload, which
            // happens on the next onCreate or getLibrary.
            val dao = AppDatabase.getInstance(this).eventDao()
            sendEvents("app", dao.appEvents.blockingGet()) { dao.deleteAppEvents(it.occured_at) }
            sendEvents("issue", dao.issueEvents.blockingGet()) { dao.deleteIssueEvents(it.occured_at) }
            sendEvents("vertical", dao.verticalEvents.blockingGet()) { dao.deleteVerticalEvents(it.occured_at) }
        } catch (e: Exception) {
            Logger.w(TAG, "Analytics events kept for later: $e")
        }
    }

    private fun <E> sendEvents(table: String, events: List<E>?, delete: (E) -> Unit) {
        if (events.isNullOrEmpty()) return
        // EXPOSED keeps only @Expose fields and yields a String, which call sends as is. Rows are
        // deleted one by one by their occured_at, and only after the post succeeded.
        call<Any>("POST", "events/$table", EXPOSED.toJson(events), null)
        events.forEach(delete)
    }

    /** Runs the request on the background thread and hands its answer, or null on any failure, to done on the main thread. */
    private fun <T> request(method: String, path: String, body: Any?, type: Type?, done: ((T?) -> Unit)?) = executor.execute {
        val result = try {
            call<T>(method, path, body, type)
        } catch (e: Exception) {
            Logger.w(TAG, "$method $path failed: $e")
            null
        }
        // With no done callback the result is dropped; otherwise it is posted to the main thread,
        // null included.
        done?.let { main.post { it(result) } }
    }

    /** Blocking: sends body (a String as is, anything else as JSON) and parses the answer as type; throws on any failure. */
    private fun <T> call(method: String, path: String, body: Any?, type: Type?): T? {
        val token = sessionToken
        // With token "abc", "config" becomes "config?session_token=abc" and "library?launch=true"
        // becomes "library?launch=true&session_token=abc"; a null token adds nothing.
        val query = if (token == null) "" else (if ('?' in path) "&" else "?") + "session_token=" + URLEncoder.encode(token, "UTF-8")
        val connection = URL(getString(R.string.fulfillment_base_url) + path + query).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write((body as? String ?: gson.toJson(body)).toByteArray()) }
            }
            // 201 divides to 2 and passes, while 304 and 404 do not; the failure reaches request
            // as an exception.
            if (connection.responseCode / 100 != 2) throw IOException("HTTP ${connection.responseCode}")
            // With no type, the body is not parsed and null is returned.
            return connection.inputStream.reader().use { if (type == null) null else gson.fromJson<T>(it, type) }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "FulfillmentService"
        private val EXPOSED = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        @Volatile private var instance: FulfillmentService? = null

        /** The running service, or null while none runs. */
        @JvmStatic
        fun getInstance(): FulfillmentService? = instance
    }
}
