/*
 * Shows unpacked local content in a WebView, starting from an index.html inside a content
 * directory given in the arguments. onCreate turns that directory into a file URL, onCreateView
 * configures the WebView and loads it, and onActivityCreated then wires the long press, so this
 * order is required. PageClient keeps navigation inside the same WebView, tracks load and redirect
 * state in two shared flags, and answers file requests that resolve outside the content directory
 * with an empty body. The content directory, recovered from the URL, is saved to instance state
 * and to shared preferences.
 */
package com.alvavex.svenbenny.applib.viewer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.HashMap

/**
 * Fragment wrapper for zip archive files.
 */
class WebFragment : BaseFragment() {

    lateinit var webView: WebView

    /**
     * Set by PageClient: redirected marks a URL change that arrived while a page was still in
     * progress, and loading becomes true once a page finishes without such a redirect.
     */
    private var redirected = false

    /**
     * Full file URL of the entry page; isOutsideContent treats the directory holding it as the
     * content root.
     */
    private var contentUrl: String? = null

    var loading = true

    private var viewCache: HashMap<Int, View>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.zip_reader, container, false)
        webView = view.findViewById(R.id.webview_zip_reader)
        // Passing true also clears disk-cached files, so resources are read afresh for this load.
        webView.clearCache(true)
        val webSettings: WebSettings = webView.settings
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.mediaPlaybackRequiresUserGesture = false
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        webSettings.javaScriptEnabled = true
        // Together with overview mode and the wide viewport below, the page starts zoomed out to
        // fit the screen width.
        webView.setInitialScale(1)

        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true

        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.setSupportZoom(true)
        webSettings.allowFileAccess = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = false

        webSettings.setSupportMultipleWindows(true)
        webSettings.allowContentAccess = true
        webSettings.loadsImagesAutomatically = true
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        webView.webViewClient = PageClient()
        webView.webChromeClient = WebChromeClient()

        // contentUrl was already built in onCreate, which runs before this method.
        webView.loadUrl(contentUrl)

        return view
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The long press is passed to the activity, and returning false leaves the event
        // unconsumed so the WebView still handles it.
        webView.setOnLongClickListener  {
            (activity as AlvaVexActivity?)!!.onLongPress()
            false
        }
        (activity as AlvaVexActivity).setActionBarVisible(false)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        contentUrl = arguments!!.getString(WebFragment.CONTENT_PATH_KEY)
        if (contentUrl!!.substring(0, 7) != "file://") {
            contentUrl = "file://" + contentUrl + "index.html"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun isOutsideContent(uri: Uri): Boolean {
        // Non-file schemes are never blocked here, and without a base URL nothing is blocked
        // either.
        if (!"file".equals(uri.scheme, ignoreCase = true)) return false
        val basePath = contentUrl?.let { Uri.parse(it).path } ?: return false
        // A file URI with no path is treated as outside.
        val requestPath = uri.path ?: return true
        return try {
            val baseDir = File(basePath).parentFile?.canonicalPath ?: return false
            !File(requestPath).canonicalPath.startsWith(baseDir + File.separator)
        } catch (e: IOException) {
            // A path that cannot be resolved is treated as outside and blocked.
            true
        }
    }

    private fun emptyResponse(): WebResourceResponse {
        // Served in place of a blocked file, so the WebView gets a response without anything being
        // read from disk.
        return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
    }

    inner class PageClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
            // A new URL while loading is false, meaning a page is still in progress, is recorded
            // as a redirect.
            if (!loading) {
                redirected = true
            }
            loading = false
            // Every link is loaded in this same WebView by the client, and returning true stops
            // the WebView from loading it a second time.
            view.loadUrl(urlNewString)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            loading = false
        }

        override fun onPageFinished(view: WebView, url: String) {
            // loading becomes true only when the finished page had no redirect; otherwise the
            // redirect flag is reset so the next page starts clean.
            if (!redirected) {
                loading = true
            }
            if (loading && !redirected) {
                // page finished loading without a redirect
            } else {
                redirected = false
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        @SuppressLint("NewApi")
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            if (isOutsideContent(request.url)) {
                return emptyResponse()
            }
            return super.shouldInterceptRequest(view, request)
        }

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            if (isOutsideContent(Uri.parse(url))) {
                return emptyResponse()
            }
            return super.shouldInterceptRequest(view, url)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(IssuePreferences.getPathKey(), extractContentPath(contentUrl!!))
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        val preferences = activity!!.getSharedPreferences(IssuePreferences.getPreferencesName(), Context.MODE_PRIVATE)
        // onStop and onResume both store the content directory, so the saved path matches this
        // fragment whenever it comes to the front or stops, but only while a view exists.
        if (preferences != null && contentUrl != null && view != null) {
            val editor = preferences.edit()
            editor.putString(IssuePreferences.getPathKey(), extractContentPath(contentUrl!!)).apply()
        }
    }

    override fun onResume() {
        super.onResume()
        val preferences = activity!!.getSharedPreferences(IssuePreferences.getPreferencesName(), Context.MODE_PRIVATE)
        if (preferences != null && contentUrl != null && view != null) {
            val editor = preferences.edit()
            editor.putString(IssuePreferences.getPathKey(), extractContentPath(contentUrl!!)).apply()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // The whole menu group is hidden while this content is shown.
        menu!!.setGroupVisible(R.id.menuItemGroup, false)
    }

    override fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        private val TAG = WebFragment::class.java.simpleName

        private val CONTENT_PATH_KEY = "content_path"

        val contentPathKey: String
            get() = CONTENT_PATH_KEY

        /**
         * Stores the path under the same key that onCreate reads back.
         */
        fun newInstance(contentPath: String?): WebFragment {
            val fragment = WebFragment()
            val arguments = Bundle()
            arguments.putString(contentPathKey, contentPath)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * We need to retrieve the content path from the index path
         */
        private fun extractContentPath(indexPath: String): String? {
            if (indexPath.substring(indexPath.length - 10, indexPath.length) == "index.html") {
                val url = indexPath.substring(0, indexPath.length - 10)
                return url.substring(7, url.length)
            }
            return null
        }
    }
}
