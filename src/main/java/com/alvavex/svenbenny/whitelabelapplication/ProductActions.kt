/*
 * Turns taps on product controls into actions on a product: download, read, purchase, subscribe,
 * share, cancel, preview, PDF and media. Each click listener's onClick writes the view, context,
 * product, badge, fragment manager and an action code into this object's shared fields. It then
 * either hands the product to ActivityHelper.openAction (initial page enabled, mode 2 and online)
 * or calls dispatchAction, which reads those fields back and posts EventBus events, starts
 * downloads or starts activities. Read-type listeners first compare mib_id.txt on disk with the
 * product's mibId and may show an update dialog instead. Because the state is shared,
 * dispatchAction depends on an onClick having filled the fields first, and each tap overwrites the
 * previous one's values.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import com.amilink.starter2016.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.tracking.ScreenTracker
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.network.NetworkHelper
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.analytics.VerticalEventTracker
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.interfaces.MibkitCallbacks
import com.alvavex.svenbenny.mibkit.utils.AppConfig2
import com.alvavex.svenbenny.mibkit.utils.InitialPageHelper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertActivityInfo
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.FragmentHelper

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileInputStream

import org.apache.commons.io.FileUtils

/**
 * The object keeps the clicked View and a Context in its fields until they are overwritten, and
 * the annotation silences lint's warning about that.
 */
@SuppressLint("StaticFieldLeak")
object ProductActions {

    /**
     * SharedPreferences file and key that dispatchAction clears whenever an issue is opened by
     * branch 2 or 3.
     */
    private const val SEARCH_FILE_NAME = "search_file"
    private const val SEARCHED_DATA_KEY = "searched_data"

    /**
     * Both fields are fetched again on every open, so their earlier values are never reused.
     */
    private var searchPrefs: SharedPreferences? = null
    private var searchPrefsEditor: SharedPreferences.Editor? = null

    /**
     * Holds whatever AppContextProvider.getAppContext returned for the clicked view's context, not
     * the view's context itself; dispatchAction and trackPurchaseStart depend on it being set
     * first.
     */
    private var appContext: Context? = null
    /** The activity of the clicked view. */
    private val activity: Activity?
        get() = if (this::mView.isInitialized) generateSequence(mView.context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } as Activity? else null

    /**
     * Set by every onClick before anything reads activity. The activity property walks from this
     * view's context through ContextWrapper.baseContext links to the first Activity, so a
     * ContextThemeWrapper around an Activity yields that Activity. It is null before the first
     * click, and also when the chain ends without finding one.
     */
    lateinit var mView: View

    /**
     * Stays 0 until the first click. Each listener sets its own code (1 download, 2 read, 3 badge,
     * 4 subscription, 5 purchase, 6 share, 7 preview, 8 PDF, 9 media). A value with no branch
     * makes dispatchAction do nothing but screen tracking.
     */
    var actionType = 0
    /**
     * Built again from appContext on every click, so mode is read fresh for each tap.
     */
    private var initialPageHelper: InitialPageHelper? = null

    /**
     * Shared selection. It is written both when a listener is constructed and when it is clicked,
     * so the most recent writer wins.
     */
    var selectedProduct: ProductInfo? = null
    var selectedBadge: View? = null
    var fragmentManager: FragmentManager? = null

    /**
     * Single shared button handler that only cancels the dialog it belongs to.
     */
    private object CancelDialogListener:DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Hides the badge locally and posts a RemoveBadgeEvent so other subscribers can react. The
     * event is posted even when info or badgeView is null.
     */
    fun removeBadge(info: ProductInfo?, badgeView: View?) {
        badgeView?.visibility = View.GONE
        val event = RemoveBadgeEvent()
        event.product = info
        EventBus.getDefault().post(event)
    }

    /**
     * Opens a downloaded issue, or requests a download when there is none; nothing happens when
     * the file is missing and mibPath is null or empty.
     */
    fun openOrDownloadIssue(product: ProductInfo) {
        // No separator is inserted, so baseDir must end with one: baseDir "files/" and id 42 give
        // "files/42.mib".
        val localPath = FulfillmentService.getInstance()!!.baseDir + product.id + ".mib"
        val file = File(localPath)
        if (file.exists()) {
            EventBus.getDefault().post(DecompressIssueEvent(file.path,null))
        } else if (!product.mibPath.isNullOrEmpty()) {
            val loadEvent = LoadNewMIBEvent()
            loadEvent.mMIBPath = product.mibPath
            loadEvent.mUrl = product.contentUrl
            EventBus.getDefault().post(loadEvent)
        }
    }

    fun openHtmlContent(product: ProductInfo) {
        // Both checks must pass, so an existing index.html with no Activity found still drops to
        // the load branch below.
        if (File(getIndexPath(product)).exists() && activity != null) {
            EventBus.getDefault().post(OpenHtmlContentEvent(activity!!.resources.getString(R.string.non_mib_content_title),
                    "file://" + getIndexPath(product)))
        } else if (!product.mibPath.isNullOrEmpty()) {
            val loadEvent = LoadNewMIBEvent()
            loadEvent.mMIBPath = product.mibPath
            loadEvent.mUrl = product.contentUrl
            EventBus.getDefault().post(loadEvent)
        }
    }

    /**
     * Third variant of the open-or-load pattern, used by dispatchAction branch 8.
     */
    fun openPdfContent(product: ProductInfo) {
        // The PDF is expected at baseDir + issueId with no extension. product.title must be
        // non-null or the event construction throws.
        val localPath = FulfillmentService.getInstance()!!.baseDir + product.id
        val file = File(localPath)
        // As in openHtmlContent, a missing Activity sends an existing file to the load branch.
        if (file.exists() && activity != null) {
            EventBus.getDefault().post(OpenPdfContent(activity!!.resources.getString(R.string.pdf_content),
                    file.path,
                    product.title!!,
                    0))
        } else if (!product.mibPath.isNullOrEmpty()) {
            val loadEvent = LoadNewMIBEvent()
            loadEvent.mMIBPath = product.mibPath
            loadEvent.mUrl = product.contentUrl
            EventBus.getDefault().post(loadEvent)
        }
    }

    /**
     * For id 42 this gives baseDir + "42/index.html", again with no separator added after baseDir.
     */
    private fun getIndexPath(product:ProductInfo):String{
        return FulfillmentService.getInstance()!!.baseDir + product.id + "/index.html"
    }

    /**
     * Shown by dispatchAction branches 4 and 5 when a duplicate subscription would be bought. It
     * cannot be dismissed by back or outside taps, only by its single button.
     */
    private fun showSignedInDialog(v:View){
        val alertBuilder = AlertDialog.Builder(v.context)
        alertBuilder.setTitle(v.context.resources.getString(R.string.title_subscription_signed_in))
        alertBuilder.setMessage(v.context.resources.getString(R.string.message_subscription_signed_in)).setCancelable(false).setPositiveButton(v.context.resources.getString(R.string.button_subscription_signed_in), CancelDialogListener)
        val alert = alertBuilder.create()
        alert.show()
    }

    /**
     * Shared holder for checkbox listeners; product is non-null by type here.
     */
    abstract class CheckedListenerBase(protected val product: ProductInfo,protected val badgeView: View?):CompoundButton.OnCheckedChangeListener


    /**
     * The product!! in the super call makes a null product throw when the listener is constructed,
     * not when it is toggled.
     */
    class DownloadCheckListener(product: ProductInfo?,badgeView: View?, private val downloadCallback:MibkitCallbacks):CheckedListenerBase(product!!,badgeView){

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (product.productType==1){
                // not for subscriptions
                return
            }
            // Same extensionless path that openPdfContent checks.
            val localPath = FulfillmentService.getInstance()!!.baseDir + product.id
            if(isChecked){
                // The literal string "null" is the second argument to both calls. The last
                // argument is true only when the product's status equals the free status, and
                // title must be non-null.
                downloadCallback.startDownload(localPath,"null", product.title!!,0,1, product.contentType, product.status == ProductInfo.getStatusFree())
            }else{
                downloadCallback.cancelDownload(localPath,"null")
            }
            // Runs after both starting and cancelling, but not for subscriptions because of the
            // early return.
            removeBadge(product,badgeView)
        }
    }

    //Default ClickListeners
    abstract class ProductClickListener(val product: ProductInfo?,
                                        val badgeView: View?,
                                        val fragmentManager: FragmentManager?): View.OnClickListener{

        /**
         * Constructing a listener already overwrites the shared selection, which is why each
         * onClick writes it again: the tapped listener's product wins over whichever listener was
         * built last.
         */
        init {
            selectedProduct = product
            selectedBadge = badgeView
            ProductActions.fragmentManager = fragmentManager
        }
    }

    /**
     * Download on button click
     */
    class DownloadClickListener(selectedProduct: ProductInfo?,
                                        selectedBadge: View?,
                                        fragmentManager: FragmentManager?):ProductClickListener(selectedProduct, selectedBadge, null) {

        /**
         * Action 1. The click either goes to ActivityHelper.openAction or to dispatchAction's
         * download branch.
         */
        override fun onClick(v: View) {
            actionType = 1
            mView = v
            appContext = v.context
            // The context wrapped by AppContextProvider replaces the view's own, and
            // dispatchAction uses this value for toasts, preferences and starting activities.
            appContext = AppContextProvider.getAppContext(appContext!!)
            ProductActions.selectedProduct = product
            ProductActions.selectedBadge = badgeView
            // The base class received null, so this inherited fragmentManager is null and the
            // shared field becomes null. Branches 1, 4, 5 and 6 of dispatchAction do not read it.
            ProductActions.fragmentManager = fragmentManager
            initialPageHelper = InitialPageHelper(appContext!!)
            // With the initial page enabled and mode 2, an offline device gets no action at all;
            // every other combination dispatches directly.
            if(v.context.resources.getBoolean(R.bool.app_enable_initial_page) && initialPageHelper!!.mode == 2){
                if (NetworkHelper.isOnline(v.context)) {
                    ActivityHelper.getInstance().openAction(activity!!, ProductActions.selectedProduct!!,selectedBadge, actionType)
                }
            }else {
                dispatchAction()
            }
        }
    }

    /**
     * For default Purchase
     */
    class PurchaseClickListener(selectedProduct: ProductInfo?,
                                selectedBadge: View?,
                                fragmentManager: FragmentManager?):ProductClickListener(selectedProduct, selectedBadge, null) {

        /**
         * Action 5. Routing is the same as for DownloadClickListener, written as nested ifs.
         */
        override fun onClick(v: View) {
            actionType = 5
            mView = v
            appContext = v.context
            appContext = AppContextProvider.getAppContext(appContext!!)
            ProductActions.selectedProduct = product
            ProductActions.selectedBadge = badgeView
            ProductActions.fragmentManager = fragmentManager
            initialPageHelper = InitialPageHelper(appContext!!)
            // Only mode 2 on an enabled initial page goes through ActivityHelper; any other mode
            // falls to dispatchAction.
            if(v.context.resources.getBoolean(R.bool.app_enable_initial_page)){
                if(initialPageHelper!!.mode == 2){
                    if (NetworkHelper.isOnline(v.context)) {
                        ActivityHelper.getInstance().openAction(activity!!, ProductActions.selectedProduct!!,selectedBadge, actionType)
                    }
                } else {
                    dispatchAction()
                }
            }else {
                dispatchAction()
            }
            // Purchase-start tracking runs whatever branch was taken, including the offline case
            // where nothing else happened.
            trackPurchaseStart(product)
        }
    }

    /**
     * For default Read
     */
    class ReadClickListener(selectedProduct: ProductInfo?,
                            selectedBadge: View?,
                            fragmentManager: FragmentManager?):ProductClickListener(selectedProduct, selectedBadge, fragmentManager) {

        /**
         * Action 2. Before routing, it checks whether the copy on disk is out of date.
         */
        override fun onClick(v: View) {
            actionType = 2
            mView = v
            appContext = v.context
            appContext = AppContextProvider.getAppContext(appContext!!)
            ProductActions.selectedProduct = product
            ProductActions.selectedBadge = badgeView
            ProductActions.fragmentManager = fragmentManager
            initialPageHelper = InitialPageHelper(appContext!!)

            val localId =product!!.mibId
            // The file's text must be a plain integer for toInt() to succeed. With product.mibId
            // 12 and a file holding "15" the dialog appears; "12" or no file ("0") goes straight
            // to routing.
            val downloadedMibId = readMibId(product!!).toInt()

            // A stored id of 0 means there is no mib_id.txt, so no prompt appears. Any other id
            // that differs from product.mibId offers a re-download or a read of the copy on
            // disk.
            if(downloadedMibId!=0 && localId != downloadedMibId){
                // The dialog needs a real Activity, so this branch throws when none is found from
                // mView.
                val act = activity!!
                val dialogTitle = activity!!.resources.getString(R.string.updated_issue_alert_title)
                val dialogContentMessage = activity!!.resources.getString(R.string.updated_issue_alert_message)
                val readButtonText = activity!!.resources.getString(R.string.updated_issue_alert_button_read)
                val downloadButtonText = activity!!.resources.getString(R.string.updated_issue_alert_button_download)
                showUpdateDialog(act,product,dialogTitle,dialogContentMessage,readButtonText,downloadButtonText,actionType)

            }else {
                if (v.context.resources.getBoolean(R.bool.app_enable_initial_page)) {
                    if (initialPageHelper!!.mode == 2){
                        if (NetworkHelper.isOnline(v.context)) {
                            ActivityHelper.getInstance().openAction(activity!!, ProductActions.selectedProduct!!, selectedBadge, actionType)
                        }
                    } else {
                        dispatchAction()
                    }
                } else {
                    dispatchAction()
                }
            }

            // track analytics
            val iEvent = IssueEvents()
            // Analytics run after either branch, so a read is tracked even when only the update
            // dialog was shown.
            val iAnalyticsEventsProvider = AlvaVexAnalyticsEvents()
            iEvent.analytics_event_id =iAnalyticsEventsProvider.getEventId("Read issue")
            iEvent.product_id = product?.id.toString()
            iEvent.price = product?.price
            // analytics_type depends on the string type, not on productType.
            if(product!!.type == "subscriptions-api"){
                iEvent.analytics_type = "subscription"
            }else{
                iEvent.analytics_type = "issue"
            }
            iEvent.currency = product?.currency
            VerticalEventTracker.getInstance().track(appContext,iEvent)
        }
    }

    //pdf is available Lollipop and above only
    class PdfReadClickListener(selectedProduct: ProductInfo?,
                            selectedBadge: View?,
                            fragmentManager: FragmentManager?):ProductClickListener(selectedProduct, selectedBadge, fragmentManager) {

        /**
         * Action 8. The update check matches ReadClickListener, but there is no initial-page
         * routing.
         */
        override fun onClick(v: View) {
            actionType = 8
            mView = v

            appContext = v.context
            appContext = AppContextProvider.getAppContext(appContext!!)
            selectedProduct = product
            selectedBadge = badgeView
            ProductActions.fragmentManager = fragmentManager
            initialPageHelper = InitialPageHelper(appContext!!)
            val localId =product!!.mibId
            val downloadedMibId = readMibId(product!!).toInt()

            if(downloadedMibId!=0 && localId != downloadedMibId){
                val act = activity!!
                val dialogTitle = activity!!.resources.getString(R.string.updated_issue_alert_title)
                val dialogContentMessage = activity!!.resources.getString(R.string.updated_issue_alert_message)
                val readButtonText = activity!!.resources.getString(R.string.updated_issue_alert_button_read)
                val downloadButtonText = activity!!.resources.getString(R.string.updated_issue_alert_button_download)
                showUpdateDialog(act,product,dialogTitle,dialogContentMessage,readButtonText,downloadButtonText,actionType)

            }else {
                // The version check guards only this branch; the dialog's read button calls
                // dispatchAction itself.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    dispatchAction()
                }else{
                    Toast.makeText(activity, activity!!.getString(R.string.pdf_read_version_error), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    class MediaClickListener(selectedProduct: ProductInfo?,
                             selectedBadge: View?,
                             fragmentManager: FragmentManager?):ProductClickListener(selectedProduct, selectedBadge, fragmentManager) {

        /**
         * Action 9. It uses the same update check and then always dispatches, with no initial-page
         * or network check.
         */
        override fun onClick(v: View) {
            actionType = 9
            mView = v

            appContext = v.context
            appContext = AppContextProvider.getAppContext(appContext!!)
            selectedProduct = product
            selectedBadge = badgeView
            ProductActions.fragmentManager = fragmentManager
            initialPageHelper = InitialPageHelper(appContext!!)
            val localId =product!!.mibId
            val downloadedMibId = readMibId(product!!).toInt()

            if(downloadedMibId!=0 && localId != downloadedMibId){
                val act = activity!!
                val dialogTitle = activity!!.resources.getString(R.string.updated_issue_alert_title)
                val dialogContentMessage = activity!!.resources.getString(R.string.updated_issue_alert_message)
                val readButtonText = activity!!.resources.getString(R.string.updated_issue_alert_button_read)
                val downloadButtonText = activity!!.resources.getString(R.string.updated_issue_alert_button_download)
                showUpdateDialog(act, product, dialogTitle, dialogContentMessage, readButtonText, downloadButtonText, actionType)

            }else {
                dispatchAction()
            }
        }
    }

    /**
     * For Click on Badge
     */
    class BadgeClickListener(selectedProduct: ProductInfo?,
                             selectedBadge: View,
                             fragmentManager: FragmentManager?):ProductClickListener(selectedProduct, selectedBadge, fragmentManager) {

        /**
         * Action 3. It uses the update check, then the same initial-page routing as
         * DownloadClickListener.
         */
        override fun onClick(v: View) {
            actionType = 3
            mView = v

            appContext = v.context
            appContext = AppContextProvider.getAppContext(appContext!!)
            selectedProduct = product
            selectedBadge = badgeView
            ProductActions.fragmentManager = fragmentManager
            initialPageHelper = InitialPageHelper(appContext!!)
            val localId =product!!.mibId
            val downloadedMibId = readMibId(product!!).toInt()

            if(downloadedMibId!=0 && localId != downloadedMibId) {
                val act = activity!!
                val dialogTitle = activity!!.resources.getString(R.string.updated_issue_alert_title)
                val dialogContentMessage = activity!!.resources.getString(R.string.updated_issue_alert_message)
                val readButtonText = activity!!.resources.getString(R.string.updated_issue_alert_button_read)
                val downloadButtonText = activity!!.resources.getString(R.string.updated_issue_alert_button_download)
                showUpdateDialog(act, product, dialogTitle, dialogContentMessage, readButtonText, downloadButtonText, actionType)
            }else{
                // ActivityHelper gets the shared selectedProduct, which this onClick has just set
                // to product.
                if (v.context.resources.getBoolean(R.bool.app_enable_initial_page) && initialPageHelper!!.mode == 2) {
                    if (NetworkHelper.isOnline(v.context)){
                        ActivityHelper.getInstance().openAction(activity!!, selectedProduct!!, selectedBadge, actionType)
                    }
                } else {
                    dispatchAction()
                }
            }
        }
    }

    /**
     * Opens non-MIB HTML content
     */
    class PreviewClickListener(selectedProduct: ProductInfo?,
                               selectedBadge: View?,
                               fragmentManager: FragmentManager?):ProductClickListener(selectedProduct, selectedBadge, fragmentManager) {

        /**
         * Action 7. It uses the update check, then always dispatches to openHtmlContent or a
         * preview.
         */
        override fun onClick(v: View) {
            actionType = 7
            mView = v

            appContext = v.context
            appContext = AppContextProvider.getAppContext(appContext!!)
            selectedProduct = product
            selectedBadge = badgeView
            ProductActions.fragmentManager = fragmentManager
            initialPageHelper = InitialPageHelper(appContext!!)
            val localId =product!!.mibId
            val downloadedMibId = readMibId(product!!).toInt()

            if(downloadedMibId!=0 && localId != downloadedMibId) {
                val act = activity!!
                val dialogTitle = activity!!.resources.getString(R.string.updated_issue_alert_title)
                val dialogContentMessage = activity!!.resources.getString(R.string.updated_issue_alert_message)
                val readButtonText = activity!!.resources.getString(R.string.updated_issue_alert_button_read)
                val downloadButtonText = activity!!.resources.getString(R.string.updated_issue_alert_button_download)
                showUpdateDialog(act, product, dialogTitle, dialogContentMessage, readButtonText, downloadButtonText, actionType)
            }else{
                dispatchAction()
            }
        }
    }

    class ShareClickListener(selectedProduct: ProductInfo?,
                             selectedBadge: View?,
                             fragmentManager: FragmentManager?):ProductClickListener(selectedProduct, selectedBadge, null) {

        /**
         * Action 6. The routing matches DownloadClickListener; the base again holds a null
         * fragmentManager.
         */
        override fun onClick(v: View) {
            actionType = 6
            mView = v

            appContext = v.context
            appContext = AppContextProvider.getAppContext(appContext!!)
            ProductActions.selectedProduct = product
            ProductActions.selectedBadge = badgeView
            ProductActions.fragmentManager = fragmentManager
            initialPageHelper = InitialPageHelper(appContext!!)
            if(v.context.resources.getBoolean(R.bool.app_enable_initial_page) && initialPageHelper!!.mode == 2){
                if(NetworkHelper.isOnline(v.context)) {
                    ActivityHelper.getInstance().openAction(activity!!, ProductActions.selectedProduct!!, selectedBadge, actionType)
                }
            }else {
                dispatchAction()
            }
        }
    }

    /**
     * For default subscription button
     */
    class SubscriptionClickListener(selectedProduct: ProductInfo?,
                                    selectedBadge: View?,
                                    fragmentManager: FragmentManager?):ProductClickListener(selectedProduct, selectedBadge, null) {

        /**
         * Action 4. The routing is the same as for the other initial-page-aware listeners.
         */
        override fun onClick(v: View) {
            actionType = 4
            mView = v

            appContext = v.context
            appContext = AppContextProvider.getAppContext(appContext!!)
            ProductActions.selectedProduct = product
            ProductActions.selectedBadge = badgeView
            ProductActions.fragmentManager = fragmentManager
            initialPageHelper = InitialPageHelper(appContext!!)
            if(v.context.resources.getBoolean(R.bool.app_enable_initial_page) && initialPageHelper!!.mode == 2){
                if(NetworkHelper.isOnline(v.context)){
                    ActivityHelper.getInstance().openAction(activity!!, ProductActions.selectedProduct!!,selectedBadge, actionType)
                }
            }else {
                dispatchAction()
            }
        }
    }

    class CancelClickListener(selectedProduct: ProductInfo?,
                              selectedBadge: View?,
                              fragmentManager: FragmentManager?):ProductClickListener(selectedProduct, selectedBadge, null) {

        /**
         * Does not touch the shared fields or actionType, so a cancel tap leaves the previous
         * selection in place.
         */
        override fun onClick(v: View) {
            if (product == null) {
                return
            }
            // Processing only disables the button. No badge removal and no dialog follow.
            if(product!!.status == ProductInfo.STATUS_PROCESSING){
                v.isEnabled = false
                return
            }
            // The badge is removed before the confirmation is shown, so declining the cancel does
            // not bring it back.
            removeBadge(product, badgeView)
            // The product goes to CancelAlertActivity as an extra, and the confirmation runs in
            // that activity rather than in a dialog here.
            val builder = AlertActivityInfo.Builder()
                    .setTitleRes(R.string.cancel_dialog_title)
                    .setMessageRes(R.string.cancel_dialog_text)
                    .setPositiveRes(R.string.cancel_dialog_button_yes)
                    .setNegativeRes(R.string.cancel_dialog_button_no)
                    .withExtra(CancelAlertActivity.getExtraKey(), product!!)

            // Started from the view's context, not from appContext.
            builder
                    .start(v.context, CancelAlertActivity::class.java)
        }
    }

    /**
     * Returns the raw text of mib_id.txt in the product's mibPath folder, or "0" when the file is
     * absent, which every caller treats as no downloaded id.
     */
    fun readMibId(product: ProductInfo): String {
        val file = File(product.mibPath, "mib_id.txt")

        if (file.exists()) {
            // The buffer is sized from the file length, and a single read fills it.
            val content = ByteArray(file.length().toInt())

            val inputStream = FileInputStream(file)
            try {
                inputStream.read(content)
            } finally {
                inputStream.close()
            }
            // Decoded with the platform default charset and not trimmed.
            return String(content)
        }
        return "0"
    }

    /*
    Dialog for update message
     */
    fun showUpdateDialog(context: Activity, product: ProductInfo?, dialogTitle:String,dialogMessage:String, readBtnTxt:String,downloadBtnTxt:String, action:Int) {
        // Shown when the id on disk differs from the product's. The download button refreshes the
        // issue, and the read button runs the caller's action on the existing copy.
        val builder: AlertDialog.Builder
        // On Lollipop and above the Material alert theme is applied explicitly; older versions use
        // the default.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
        } else {
            builder = AlertDialog.Builder(context)
        }
        builder.setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(downloadBtnTxt) { dialog, which ->
                    if(product!=null){
                        val issueManager = IssueManager.getInstance()!!
                        val prodInfo = product
                        // The download only starts when the issue manager is resumed and the
                        // product is not already downloading, so repeated taps do not queue
                        // duplicates.
                        if(issueManager.resumed && prodInfo.status != ProductInfo.STATUS_DOWNLOADING) {
                            val localFilePath = prodInfo.mibPath
                            val localFile = File(localFilePath)

                            val filesDir = issueManager.fulfillmentService!!.service.baseDir
                            // The temporary folder takes its name from the last segment of
                            // mibPath: a mibPath ending in "issue42" gives baseDir/issue42_temp.
                            val tempDirectoryFile = File(filesDir, localFile.name + "_temp")
                            // An existing temporary folder is deleted and recreated, so each
                            // download starts into an empty folder.
                            if (!tempDirectoryFile.exists()) {
                                tempDirectoryFile.mkdirs()
                            } else {
                                FileUtils.deleteQuietly(tempDirectoryFile)
                                tempDirectoryFile.mkdirs()
                            }
                            prodInfo.localPath = prodInfo.mibPath
                            // The temporary folder becomes localPath, and that is the download
                            // target passed to enqueue below.
                            prodInfo.localPath = tempDirectoryFile.path

                            val downloadTracker = issueManager.downloadTracker
                            downloadTracker!!.startTracking(prodInfo)

                            val url = prodInfo.contentUrl
                            // When a session token exists it is added as a session_token query
                            // parameter; otherwise the bare contentUrl is used.
                            val token = if (issueManager.fulfillmentService!!.service.sessionToken != null) "?session_token=" + issueManager.fulfillmentService!!.service.sessionToken!! else ""
                            val downloadUrl = url + token

                            // prepare is called before each enqueue.
                            issueManager.downloadManager!!.prepare()
                            issueManager.downloadManager!!.enqueue(downloadUrl,
                                    issueManager.fulfillmentService!!.service.clientId,
                                    prodInfo.localPath!!, issueManager.getDownloadCallback(prodInfo), prodInfo.contentType)
                            // Marking the product as downloading makes the check above skip it on
                            // the next tap.
                            prodInfo.setStatus(ProductInfo.STATUS_DOWNLOADING)
                        }
                        // Ads are shown whenever the product is non-null, even when the download
                        // condition above was false.
                        if(appContext!!.resources.getBoolean(R.bool.adcolony_enabled) || appContext!!.resources.getBoolean(R.bool.admarvel_enabled)){
                            AlvaVexActivity.adManager.show()
                        }
                    }
                }
                .setNegativeButton(readBtnTxt) { dialog, which ->
                    actionType = action
                    // The dialog's action and product are written back because other taps may have
                    // changed the shared fields while it was open; selectedBadge is not restored.
                    selectedProduct = product
                    dispatchAction()
                }
                .show()
    }

    /**
     * Records a purchase-start analytics event. It reads appContext, so it must run after a
     * listener has set it.
     */
    fun trackPurchaseStart(product:ProductInfo?) {
        if(product!=null) {
            // productType 0 is tracked as a paid issue and 1 as a subscription; null products and
            // any other productType record nothing.
            if (product.productType == 0) {
                //Tracking Paid Issue Purchase Event
                val iEvent = IssueEvents()
                val iAnalyticsEventsProvider = AlvaVexAnalyticsEvents()
                iEvent.analytics_event_id = iAnalyticsEventsProvider.getEventId("Paid issue purchase start")
                iEvent.price = product.price
                iEvent.currency = product.currency
                // analytics_type follows type, not productType, so a productType 0 product from
                // subscriptions-api is tracked as "subscription".
                if (product.type == "subscriptions-api") {
                    iEvent.analytics_type = "subscription"
                } else {
                    iEvent.analytics_type = "issue"
                }
                iEvent.product_id = product.id.toString()
                VerticalEventTracker.getInstance().track(appContext, iEvent)
            } else if (product.productType == 1) {
                //Tracking Subscription Start Event
                val iEvent = IssueEvents()
                val iAnalyticsEventsProvider = AlvaVexAnalyticsEvents()
                iEvent.analytics_event_id = iAnalyticsEventsProvider.getEventId("Subscription purchase start")
                iEvent.price = product.price
                iEvent.currency = product.currency
                if (product.type == "subscriptions-api") {
                    iEvent.analytics_type = "subscription"
                } else {
                    iEvent.analytics_type = "issue"
                }
                iEvent.product_id = product.id.toString()
                VerticalEventTracker.getInstance().track(appContext, iEvent)
            }
        }
    }

    /**
     * Runs the action chosen by actionType, using only the shared fields. appContext must already
     * be set, and every branch except 1 and 6 needs a non-null selectedProduct.
     */
    internal fun dispatchAction(){
        when (actionType){
            // Download. The badge is removed first in every case, including offline.
            1 -> {
                removeBadge(selectedProduct, selectedBadge)
                // Offline stops with a toast, a metered network asks for confirmation in
                // DownloadAlertActivity, and otherwise the download starts at once.
                if (!NetworkHelper.isOnline(appContext!!)) {
                    Toast.makeText(appContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                } else if (NetworkHelper.isMetered(appContext!!)) {

                    // On a metered network the download is not started here; the product goes to
                    // DownloadAlertActivity as an extra.
                    val builder = AlertActivityInfo.Builder()
                            .setTitleRes(R.string.metered_download_dialog_title)
                            .setMessageRes(R.string.metered_download_dialog_text)
                            .setPositiveRes(R.string.metered_download_dialog_positive_button)
                            .setNegativeRes(R.string.metered_download_dialog_negative_button)
                            .withExtra(DownloadAlertActivity.getExtraKey(), selectedProduct!!)
                    builder
                            .start(appContext!!, DownloadAlertActivity::class.java)
                } else {
                    // Only this sub-branch tolerates a null product; the metered branch above uses
                    // selectedProduct!!.
                    if (selectedProduct != null) {
                        val issueManager = IssueManager.getInstance()!!
                        issueManager.startDownload(selectedProduct!!)
                        if(appContext!!.resources.getBoolean(R.bool.adcolony_enabled) || appContext!!.resources.getBoolean(R.bool.admarvel_enabled)){
                            AlvaVexActivity.adManager.show()
                        }
                    }
                }
            }
            // Read. The fragment is attached before the issue is opened, and the badge is removed
            // before opening.
            2 -> {
                FragmentHelper.attach(fragmentManager)
                removeBadge(selectedProduct, selectedBadge)
                openOrDownloadIssue(selectedProduct!!)
                // Clearing the stored search data means the opened issue does not start with an
                // earlier search; commit writes synchronously.
                searchPrefs = appContext!!.getSharedPreferences(SEARCH_FILE_NAME, Context.MODE_PRIVATE)
                searchPrefsEditor = searchPrefs!!.edit()
                if (searchPrefs!!.contains(SEARCHED_DATA_KEY)) {
                    searchPrefsEditor!!.remove(SEARCHED_DATA_KEY)
                    searchPrefsEditor!!.commit()
                }
                // AppConfig2 is initialised with the current context before state 1 is set.
                AppConfig2.init(appContext)
                AppConfig2.setState(1)
                if(appContext!!.resources.getBoolean(R.bool.adcolony_enabled) || appContext!!.resources.getBoolean(R.bool.admarvel_enabled)){
                    AlvaVexActivity.adManager.show()
                }
            }
            // Badge tap. Free or owned products open like a read; other statuses get one preview.
            3 -> {
                if (selectedProduct!!.status == ProductInfo.getStatusFree() || selectedProduct!!.status == ProductInfo.getStatusOwned()) {
                    FragmentHelper.attach(fragmentManager)
                    openOrDownloadIssue(selectedProduct!!)
                    searchPrefs = appContext!!.getSharedPreferences(SEARCH_FILE_NAME, Context.MODE_PRIVATE)
                    searchPrefsEditor = searchPrefs!!.edit()
                    if (searchPrefs!!.contains(SEARCHED_DATA_KEY)) {
                        searchPrefsEditor!!.remove(SEARCHED_DATA_KEY)
                        searchPrefsEditor!!.commit()
                    }
                    AppConfig2.init(appContext)
                    AppConfig2.setState(1)
                    // Either ad flag leads to the same show call, so this matches the combined
                    // condition used in the other branches.
                    if(appContext!!.resources.getBoolean(R.bool.adcolony_enabled)){
                        AlvaVexActivity.adManager.show()
                    }else if(appContext!!.resources.getBoolean(R.bool.admarvel_enabled)){
                        AlvaVexActivity.adManager.show()
                    }
                } else {
                    // mPreviewCount is always 1 wherever a preview event is posted in this method.
                    val event = IssuePreviewEvent()
                    event.mProduct = selectedProduct
                    event.mPreviewCount = 1
                    EventBus.getDefault().post(event)
                }
                // Unlike branch 2, the badge is removed after the open or preview.
                removeBadge(selectedProduct, selectedBadge)
            }
            // Subscription. When the brand forbids duplicate subscriptions and a session token
            // exists, a subscription product only gets the signed-in dialog and keeps its badge.
            4 -> if (selectedProduct!!.productType == 1) {
                if (appContext!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription)
                        && FulfillmentService.getInstance()!!.sessionToken != null) {
                    // mView here is the most recently clicked view.
                    showSignedInDialog(mView)
                } else {
                    EventBus.getDefault().post(SubscriptionPopupEvent())
                    removeBadge(selectedProduct, selectedBadge)
                }
            } else {
                EventBus.getDefault().post(SubscriptionPopupEvent())
                removeBadge(selectedProduct, selectedBadge)
            }
            // Purchase. The duplicate check matches branch 4, but the event posted is a
            // PurchaseProductEvent for the product.
            5 -> if (selectedProduct!!.productType == 1) {
                if (appContext!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription) && FulfillmentService.getInstance()!!.sessionToken != null) {
                    showSignedInDialog(mView)
                } else {
                    EventBus.getDefault().post(PurchaseProductEvent(selectedProduct!!))
                    removeBadge(selectedProduct, selectedBadge)
                }
            } else {
                EventBus.getDefault().post(PurchaseProductEvent(selectedProduct!!))
                removeBadge(selectedProduct, selectedBadge)
            }
            6 -> {
                // The chooser is started from appContext, which was replaced by
                // AppContextProvider's result, so in a new task.
                val shareIntent = selectedProduct!!.shareIntent(appContext!!)
                appContext!!.startActivity(Intent.createChooser(shareIntent, appContext!!.resources.getString(R.string.shareactionprovider_share_with_application)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // Preview of HTML content. The fragment is attached before the status check, and this
            // branch removes no badge.
            7 -> {
                FragmentHelper.attach(fragmentManager)
                if (selectedProduct!!.status == ProductInfo.getStatusFree() || selectedProduct!!.status == ProductInfo.getStatusOwned()) {
                    openHtmlContent(selectedProduct!!)
                } else {
                    val event = IssuePreviewEvent()
                    event.mProduct = selectedProduct
                    event.mPreviewCount = 1
                    EventBus.getDefault().post(event)
                }
            }
            // PDF. The structure matches branch 7, with openPdfContent doing the opening.
            8 -> {
                FragmentHelper.attach(fragmentManager)
                if (selectedProduct!!.status == ProductInfo.getStatusFree() || selectedProduct!!.status == ProductInfo.getStatusOwned()) {
                    openPdfContent(selectedProduct!!)
                } else {
                    val event = IssuePreviewEvent()
                    event.mProduct = selectedProduct
                    event.mPreviewCount = 1
                    EventBus.getDefault().post(event)
                }
            }
            // Media. Free or owned products open MediaActivity from the Activity found from mView;
            // other statuses get a preview.
            9 -> {
                FragmentHelper.attach(fragmentManager)
                if (selectedProduct!!.status == ProductInfo.getStatusFree() || selectedProduct!!.status == ProductInfo.getStatusOwned()) {
                    val intent = Intent(activity, MediaActivity::class.java)
                    // The media folder is the data subfolder of mibPath, for example mibPath
                    // "issue42" gives "issue42/data".
                    intent.putExtras(MediaActivity.createExtras(selectedProduct!!.mibPath+"/data"))
                    activity!!.startActivity(intent)
                } else {
                    val event = IssuePreviewEvent()
                    event.mProduct = selectedProduct
                    event.mPreviewCount = 1
                    EventBus.getDefault().post(event)
                }
            }
        }
        // Screen tracking runs after every action except the badge tap, and only when activity is
        // a AlvaVexActivity.
        if(actionType!=3 && activity is AlvaVexActivity){
            ScreenTracker.DEFAULT.forActivity(activity as AlvaVexActivity).send()
        }
    }
}
