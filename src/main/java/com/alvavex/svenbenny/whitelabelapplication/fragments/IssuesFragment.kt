/*
 * Shows the issues library as a paged view over an ItemSource adapter. The pager is either swiped
 * through a tab strip or, when the category section is enabled, moved from a bottom dialog of
 * category names. On creating the view it fetches categories through the fulfillment service and
 * passes them to both the adapter and the dialog's name list. It then restores the page, and may
 * load a banner ad and read logout settings from the app config. The search item filters products
 * through IssueManager, and sticky IssuePreviewEvents open a preview dialog chosen by the current
 * page's fragment type.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerTabStrip
import android.support.v4.view.ViewPager
import android.support.v7.widget.SearchView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.admarvel.android.ads.AdMarvelUtils
import com.admarvel.android.ads.AdMarvelView
import com.admarvel.android.ads.AdSize
import com.amilink.starter2016.R
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.viewer.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.utils.RxSchedulers
import com.alvavex.svenbenny.applib.utils.SearchSupport
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.utils.Loader
import com.alvavex.svenbenny.mibkit.utils.ParcelUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.LogoutManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.adapters.ItemSource
import com.alvavex.svenbenny.whitelabelapplication.adapters.PreviewFact
import com.alvavex.svenbenny.whitelabelapplication.connection.FulfillmentConnector
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.IssuesFragment as AllIssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.issues.CategoryFragment
import com.alvavex.svenbenny.whitelabelapplication.issues.FavoritesFragment
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import de.greenrobot.event.EventBus
import rx.Subscription
import rx.functions.Action1
import java.util.ArrayList
import java.util.HashMap

class IssuesFragment : BaseFragment() {
    /**
     * Public so CategoryItemClickListener can move it; assigned in onCreateView, so the many !!
     * reads throw if they run before the view exists.
     */
    var viewPager: IssueViewPager? = null
    var categoryTypeText: TextView? = null
    private var loader: Loader? = null
    private var issuesAdapter: ItemSource? = null
    private var searchMenuItem: android.view.MenuItem? = null
    private var logoutMenuItem: android.view.MenuItem? = null
    /**
     * Both callbacks re-filter the products on each change, so the list tracks typing live;
     * submitting also drops focus from the search view. Returning true marks each event as
     * handled.
     */
    private val searchQueryListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            IssueManager.getInstance()!!.filterProducts(query)
            searchView?.clearFocus()
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            IssueManager.getInstance()!!.filterProducts(newText)
            return true
        }
    }
    /**
     * Posts search start and end on the EventBus; on collapse it also clears the filter and the
     * static query.
     */
    private val actionExpandListener = SearchExpandListener()
    private var searchView: SearchView? = null
    var categoriesButton: Button? = null
    var categoryNames: ArrayList<String>? = null
    var categories: Categories? = null
    private var adBannerLayout: RelativeLayout? = null
    private var adsEnabled = false
    private var logoutEnabled = false
    private var logoutType = 0
    /**
     * False until onPrepareOptionsMenu has found the search item in the menu.
     */
    val isSearchExpanded: Boolean
        get() = searchMenuItem != null && searchMenuItem!!.isActionViewExpanded

    private var adView: AdMarvelView? = null
    private var adParams: MutableMap<String, Any>? = null
    /**
     * Sent with each ad request; keeps this default when the package lookup in loadAds fails.
     */
    private var appVersion = "1.0"
    private var categorySectionEnabled = false
    /**
     * Pager index restored from saved state in onCreate; used only for the first category title
     * shown in onCreateView.
     */
    private var initialPage = 0
    private var categoriesSubscription: Subscription? = null

    /**
     * Any item id may be missing from the menu, so each is checked or written through a safe call
     * before it is shown or hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        searchMenuItem = menu!!.findItem(R.id.search)
        logoutMenuItem = menu.findItem(R.id.logout_user)
        val searchFilterItem = menu.findItem(R.id.searchActionItem)
        val tableContentsMenuItem = menu.findItem(R.id.tocActionItem)
        val playlistMenuItem = menu.findItem(R.id.playlistActionItem)
        val shareMenuItem = menu.findItem(R.id.shareActionItem)
        val bookmarksMenuItem = menu.findItem(R.id.bookmarksActionItem)
        val logout = menu.findItem(R.id.logoutActionItem)
        val refreshMenuItem = menu.findItem(R.id.refresh)

        if (searchMenuItem != null ) {
            // Search is offered only when both the brand resource flag and SearchSupport allow it;
            // activity!! requires the fragment to be attached.
            if (resources.getBoolean(R.bool.brand_search_enabled) && SearchSupport.isSearchAvailable(activity!!)) {
                searchView = searchMenuItem!!.actionView as SearchView
                if (searchView != null) {
                    searchMenuItem!!.setOnActionExpandListener(actionExpandListener)
                    searchView!!.setOnQueryTextListener(searchQueryListener)
                    searchView!!.queryHint = resources.getText(R.string.issues_search_hint)

                    // A query kept across recreation re-expands the item, which posts
                    // SearchEvent(true), and setQuery with submit true re-runs onQueryTextSubmit,
                    // so the filter is applied again.
                    if (searchQuery != null && searchQuery!!.isNotEmpty()) {
                        searchMenuItem!!.expandActionView()
                        searchView!!.setQuery(searchQuery, true)
                        searchView!!.clearFocus()
                    }
                }

                searchMenuItem!!.isVisible = true
                searchMenuItem!!.isEnabled = true
            } else {
                searchMenuItem!!.isVisible = false
                searchMenuItem!!.isEnabled = false
            }
        }

        if (logoutMenuItem != null) {
            // logoutEnabled and logoutType come from the app config in onCreateView; without a
            // config they stay false and 0, so the item stays hidden.
            if (logoutEnabled && logoutType == 1) {
                logoutMenuItem!!.isVisible = true
            } else {
                logoutMenuItem!!.isVisible = false
            }
        }

        // These actions are hidden on this screen whether or not they are present.
        searchFilterItem?.isVisible = false
        shareMenuItem?.isVisible = false
        tableContentsMenuItem?.isVisible = false
        playlistMenuItem?.isVisible = false
        bookmarksMenuItem?.isVisible = false
        logout?.isVisible = false
        refreshMenuItem?.isVisible = false
    }

    /**
     * The logout item always consumes the click, even when the initial-page flag is off and
     * nothing else happens.
     */
    override fun onOptionsItemSelected(item: android.view.MenuItem?): Boolean {
        val itemId = item!!.itemId
        if (itemId == R.id.logout_user) {
            if (resources.getBoolean(R.bool.app_enable_initial_page) ) {
                var subscriptions = IssueManager.getInstance()!!.subscriptionProducts
                // The loop below works on this copy of the subscription products, not on the
                // manager's own collection; the !! throws if the manager has none.
                var productList = ArrayList<ProductInfo>(subscriptions!!)
                if (productList.size > 0) {
                    clearPreviousIssues(productList)
                }

                // Pending loads are stopped and cleared before the logout manager runs.
                loader!!.stopAll()
                loader!!.clearAll()
                LogoutManager.getInstance()!!.logout(activity!!)
            }
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The adapter is built here, before any view exists, so saved page state can be restored into
     * it before onCreateView attaches it to the pager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        issuesAdapter = ItemSource(activity!!, childFragmentManager)

        if (savedInstanceState != null && savedInstanceState.containsKey(ADAPTER_STATE_KEY)) {
            val state = savedInstanceState.getParcelable<Parcelable>(ADAPTER_STATE_KEY)
            issuesAdapter!!.restoreState(state, null)
        }

        categorySectionEnabled = resources.getBoolean(R.bool.enable_category_section)
        // Without a saved position initialPage stays 0, the first page.
        if (savedInstanceState != null && savedInstanceState.containsKey(PAGER_POSITION_KEY)) {
            initialPage = savedInstanceState.getInt(PAGER_POSITION_KEY, 0)
        }
    }

    /**
     * Needs the view to exist, since viewPager!! is read. The search text is also copied into the
     * static searchQuery, so other instances see it too.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ADAPTER_STATE_KEY, issuesAdapter!!.saveState())
        outState.putInt(PAGER_POSITION_KEY, viewPager!!.currentItem)

        if (searchView != null) {
            // An empty query is stored as an empty string; onPrepareOptionsMenu skips restoring
            // empty queries.
            searchQuery = searchView!!.query.toString()
            if (searchQuery != null) {
                outState.putString(SEARCH_STRING_STATE_KEY, searchQuery)
            }
        }
    }

    /**
     * prefs and prefsEditor are companion fields, so each new view replaces them for every
     * instance of this fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setTitle(R.string.issues_title)
        loader = Loader(activity!!.applicationContext)
        prefs = activity!!.getSharedPreferences(SEARCH_PREFS_FILE, Context.MODE_PRIVATE)
        prefsEditor = prefs!!.edit()

        if (savedInstanceState != null) {
            // getString gives null when the key is absent, which clears any query held in the
            // static field.
            searchQuery = savedInstanceState.getString(SEARCH_STRING_STATE_KEY)
        }

        val view = inflater.inflate(R.layout.issues_view, container, false)

        viewPager = view.findViewById(R.id.viewPager) as IssueViewPager
        adBannerLayout = view.findViewById(R.id.ad_marvel_banner_layout) as RelativeLayout
        // Stays hidden unless the config further down supplies ad ids for this device type.
        adBannerLayout!!.visibility = View.INVISIBLE
        adsEnabled = resources.getBoolean(R.bool.admarvel_enabled)
        viewPager!!.adapter = issuesAdapter
        val pagerTabStrip = view.findViewById(R.id.tab_strip) as PagerTabStrip
        pagerTabStrip.setTabIndicatorColorResource(R.color.brand_color)

        val customTitle = view.findViewById(R.id.custom_title) as RelativeLayout
        categoriesButton = view.findViewById(R.id.categories_txt) as Button
        categoryTypeText = view.findViewById(R.id.category_type_txt) as TextView
        // Two modes: the tab strip with swiping, or the custom title bar with swiping turned off,
        // so pages change only through the category dialog.
        if (!categorySectionEnabled) {
            viewPager!!.setPagingEnabled(true)
            pagerTabStrip.visibility = View.VISIBLE
            customTitle.visibility = View.GONE
        } else {
            val params = viewPager!!.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = 0
            viewPager!!.setPagingEnabled(false)
            pagerTabStrip.visibility = View.GONE
            customTitle.visibility = View.VISIBLE
            // Title from the restored page index, shown before any categories have arrived.
            setCategoryText(issuesAdapter!!.getPageTitle(initialPage))
            // Seeds the dialog with the three fixed titles; the list is rebuilt when the fetch
            // succeeds.
            loadCategoryNames(null)
            // The dialog is built anew on every click, so it lists whatever categoryNames holds at
            // that moment; tapping row n moves the pager to page n.
            categoriesButton!!.setOnClickListener {
                val builder = AlertDialog.Builder(activity as Context, R.style.DialogSlideAnim)
                val dialog = builder.create()

                val inflater = LayoutInflater.from(activity as Context)
                val view = inflater.inflate(R.layout.dialog_categories, null)
                dialog.setView(view)
                dialog.setTitle(null)
                dialog.setMessage(null)
                val lvCategories = view.findViewById(R.id.dialog_list_category) as ListView
                val buttonCancel = view.findViewById(R.id.dialog_button_cancel) as TextView

                buttonCancel.setTextColor(ContextCompat.getColor(activity!!, R.color.brand_text_color))
                buttonCancel.setOnClickListener(DismissDialogListener(dialog))

                val categoriesAdapter = ArrayAdapter<String>((activity as Context), R.layout.custom_simple_list_item_1, categoryNames)
                lvCategories.adapter = categoriesAdapter
                val color = ContextCompat.getColor(activity!!, R.color.brand_text_color)
                lvCategories.setDivider(ColorDrawable(color))
                lvCategories.dividerHeight = 1
                lvCategories.onItemClickListener = CategoryItemClickListener(this@IssuesFragment, dialog)

                // Anchored to the bottom of the screen with a transparent window background, so
                // only the inflated layout shows.
                dialog.window.setGravity(Gravity.BOTTOM)
                dialog.window.setBackgroundDrawableResource(android.R.color.transparent)

                dialog.setCancelable(true)
                dialog.show()
            }
        }

        // Category fetch, ads and logout settings all depend on this singleton; when it is null
        // none of them run and logout stays hidden.
        val fulfillmentService = FulfillmentService.getInstance()
        if (fulfillmentService != null) {
            // Kept so onDestroyView can cancel delivery once the view is gone.
            categoriesSubscription = fulfillmentService.fetchCategories()
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(
                            object : Action1<Any> {
                                override fun call(o: Any) {
                                    // Unchecked cast, since the stream is typed Any at this point.
                                    val allCategories = o as Categories
                                    getAdapter(this@IssuesFragment)!!.setCategories(allCategories)
                                    categories = allCategories
                                    loadCategoryNames(allCategories)

                                    // The activity's saved position wins when the category section
                                    // is on and it is above 0; otherwise the static selectedPage
                                    // is used. An index past the last page falls back to 0: with 5
                                    // pages (0 to 4), a saved 7 gives page 0 and a saved 3 gives
                                    // page 3.
                                    if ((isCategorySectionEnabled(this@IssuesFragment)) && 0 < AlvaVexActivity.getSavedPagerPosition()) {
                                        if (getAdapter(this@IssuesFragment)!!.pages.size - 1 < AlvaVexActivity.getSavedPagerPosition()) {
                                            viewPager!!.setCurrentItem(0, false)
                                        } else {
                                            viewPager!!.setCurrentItem(AlvaVexActivity.getSavedPagerPosition(), false)
                                        }
                                        // The title is read back from the pager's current item, so
                                        // it also fits the fallback to page 0.
                                        setCategoryText(getAdapter(this@IssuesFragment)!!.getPageTitle(viewPager!!.currentItem))
                                    } else if (0 < selectedPage) {
                                        if (getAdapter(this@IssuesFragment)!!.pages.size - 1 < selectedPage) {
                                            viewPager!!.setCurrentItem(0, false)
                                        } else {
                                            viewPager!!.setCurrentItem(selectedPage, false)
                                        }
                                        setCategoryText(getAdapter(this@IssuesFragment)!!.getPageTitle(viewPager!!.currentItem))
                                    } else if (selectedPage > 0) {
                                        viewPager!!.setCurrentItem(selectedPage, false)
                                        setCategoryText(getAdapter(this@IssuesFragment)!!.getPageTitle(
                                            viewPager!!.currentItem))
                                    }

                                }
                            },
                                    ErrorLogAction.instance)

            // Tablets and phones use different banner site ids; each case needs both the partner
            // id and its site id to be non-null before the banner is shown.
            if (adsEnabled) {
                if (ParcelUtils.isTablet(activity!!)) {
                    if (fulfillmentService.appConfig != null
                            && fulfillmentService.appConfig!!.adMarvelPartnerId != null
                            && fulfillmentService.appConfig!!.adMarvelTabBannerSiteId != null) {
                        adBannerLayout!!.visibility = View.VISIBLE
                        loadAds(fulfillmentService.appConfig!!.adMarvelPartnerId!!, fulfillmentService.appConfig!!.adMarvelTabBannerSiteId!!)
                    }
                } else {
                    if (fulfillmentService.appConfig != null
                            && fulfillmentService.appConfig!!.adMarvelPartnerId != null
                            && fulfillmentService.appConfig!!.adMarvelSmartPhoneBannerSiteId != null) {
                        adBannerLayout!!.visibility = View.VISIBLE
                        loadAds(fulfillmentService.appConfig!!.adMarvelPartnerId!!, fulfillmentService.appConfig!!.adMarvelSmartPhoneBannerSiteId!!)
                    }
                }
            }

            if (fulfillmentService.appConfig != null) {
                logoutEnabled = fulfillmentService.appConfig!!.isLogoutEnabled
                logoutType = fulfillmentService.appConfig!!.logoutType
            }

        }

        // Registration happens here, but unregistration only in onDestroy, and onCreateView can
        // run more than once for one instance; EventBus rejects registering the same subscriber
        // twice.
        if (EventBus.getDefault().isRegistered(this) == false)
            EventBus.getDefault().register(this)

        return view
    }

    /**
     * Sets up AdMarvel, builds a banner view with fixed colours and requests an ad tagged with the
     * app version. The view is put into the banner layout only when an ad is received.
     */
    private fun loadAds(partnerId: String, siteId: String) {
        try {
            appVersion = activity!!.packageManager.getPackageInfo(
                    activity!!.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // On failure appVersion keeps its previous value.
            e.printStackTrace()
        }

        AdMarvelUtils.initialize(activity, HashMap())
        adView = AdMarvelView(activity, AdSize.HEIGHT_AUTO)
        adView!!.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)

        adView!!.setTextBorderColor(Color.parseColor("#000000"))
        adView!!.setBackgroundColor(Color.parseColor("#726D6D"))
        adView!!.setTextFontColor(Color.parseColor("#00FF00"))
        adView!!.setTextBackgroundColor(Color.parseColor("#726D6D"))


        try {
            appVersion = activity!!.packageManager.getPackageInfo(
                    activity!!.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // A new parameter map is built for every call.
        adParams = HashMap<String, Any>()
        adParams!!.put("APP_VERSION", appVersion)

        adView!!.requestNewAd(adParams, partnerId, siteId)

        adView!!.setListener(object : AdMarvelView.AdMarvelViewListener {
            override fun onReceiveAd(adMarvelView: AdMarvelView) {
                // The view is removed before it is added, because addView rejects a child that
                // already has a parent. This lets a repeat delivery on the same view go through.
                adBannerLayout!!.clearFocus()
                adMarvelView.focus()
                adBannerLayout!!.removeView(adMarvelView)
                adBannerLayout!!.addView(adMarvelView)
            }

            // The remaining callbacks do nothing, so a failed request leaves the banner area
            // visible but empty.
            override fun onFailedToReceiveAd(adMarvelView: AdMarvelView, adSpaceId: Int, errorReason: AdMarvelUtils.ErrorReason) {

            }

            override fun onRequestAd(adMarvelView: AdMarvelView) {

            }

            override fun onClickAd(adMarvelView: AdMarvelView, s: String) {

            }

            override fun onExpand(adMarvelView: AdMarvelView) {

            }

            override fun onClose(adMarvelView: AdMarvelView) {

            }

            override fun onAdUnloaded(adMarvelView: AdMarvelView) {

            }
        })

    }

    /**
     * An IssuePreviewEvent posted as sticky before this fragment was listening is handled here the
     * same way as a live one.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val previewEvent = EventBus.getDefault().getStickyEvent(IssuePreviewEvent::class.java)
        if (previewEvent != null) {
            onEventMainThread(previewEvent)
        }
    }

    /**
     * The library is refreshed on every resume, and navigation is re-enabled in case a pager drag
     * left it off.
     */
    override fun onResume() {
        super.onResume()
        setNavigationEnabled(true)
        IssueManager.getInstance()!!.refreshLibrary(true)
        if(adsEnabled && adView != null)
            adView!!.resume(activity)
    }

    /**
     * Stores the pager position in the activity for the category restore in onCreateView, or
     * resets it to 0 so that the static selectedPage is used instead.
     */
    override fun onStop() {
        super.onStop()
        if (AlvaVexActivity.shouldSavePagerPosition()) {
            AlvaVexActivity.setSavedPagerPosition(viewPager!!.currentItem)
        } else {
            AlvaVexActivity.setSavedPagerPosition(0)
        }
    }

    override fun onDestroyView() {
        // Categories that arrive after the view is gone are dropped; the next view fetches them again.
        categoriesSubscription?.unsubscribe()
        super.onDestroyView()
    }

    /**
     * Unregistered before super runs; the ad view is released afterwards when ads are in use.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        if(adsEnabled && adView != null)
            adView!!.destroy()
    }

    override fun onPause() {
        super.onPause()
        if(adsEnabled && adView != null)
            adView!!.pause(activity)
    }

    /**
     * Connects a FulfillmentConnector on every attach when the service exists; appId!! throws if
     * it has no app id.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        val fC = FulfillmentService.getInstance()
        if (fC != null) {
            FulfillmentConnector(context!!, fC.appId!!).connect()
        }
    }

    /**
     * Named for EventBus main-thread delivery. The sticky event is removed first so it is not
     * replayed when the next view is created.
     */
    fun onEventMainThread(event: IssuePreviewEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        var dialog: IssuePreviewDialog? = null
        if (event.mProduct != null) {
            if (!event.mOnlyThisProduct) {
                // The fragment on the current page chooses the preview type, starting from the
                // default type; a CategoryFragment instead gets a dialog whose arguments carry its
                // category id.
                val fragment = issuesAdapter!!.getItem(viewPager!!.currentItem)

                dialog = IssuePreviewDialog.newInstance(PreviewFact.getDefaultType(), event.mProduct!!.id, event.mProduct!!.position)

                if (AllIssuesFragment::class.java.isInstance(fragment)) {
                    dialog = IssuePreviewDialog.newInstance(PreviewFact.getAllIssuesType(), event.mProduct!!.id, event.mProduct!!.position)
                } else if (FavoritesFragment::class.java.isInstance(fragment)) {
                    dialog = IssuePreviewDialog.newInstance(PreviewFact.getDefaultType(), event.mProduct!!.id, event.mProduct!!.position)
                } else if (fragment is CategoryFragment) {
                    val category = fragment.category
                    // Throws if the category fragment has no category set.
                    val categoryId = category!!.id
                    val issueId = event.mProduct!!.id
                    val issueIndex = event.mProduct!!.position
                    val previewDialog = IssuePreviewDialog()
                    previewDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.IssuePreviewStyle)
                    val bundle = Bundle()
                    bundle.putLong(IssuePreviewDialog.getCategoryIdKey(), categoryId)
                    bundle.putLong(IssuePreviewDialog.getIssueIdKey(), issueId)
                    bundle.putInt(IssuePreviewDialog.getIssueIndexKey(), issueIndex)
                    previewDialog.arguments = bundle
                    dialog = previewDialog
                }
            } else {
                // A single-product event takes this type whatever page is showing.
                dialog = IssuePreviewDialog.newInstance(PreviewFact.getSingleProductType(), event.mProduct!!.id, event.mProduct!!.position)
            }

            // dialog is set on every path reaching here, either by the default before the class
            // checks or by the single-product branch.
            dialog!!.show(childFragmentManager, "preview")
        }
    }

    /**
     * The now-reading fragment, when there is one, is removed once, unless the reader shows. Audio
     * is stopped only when that fragment's issue matches the product being deleted.
     */
    private fun clearPreviousIssues(items: List<ProductInfo>) {
        // To stop playback at the time of removal, event should be fired from here
        for (info in items) {
            // The lookup is repeated on each pass; once commitNow has removed the fragment, later
            // passes find nothing to stop or remove.
            val fm = fragmentManager
            val contentFragment = fm!!.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment?
            if (contentFragment != null && !contentFragment.isRemoving) {
                if (contentFragment.issue != null && info.mibPath != null) {
                    // Playback stops only when the product's mibPath equals the identifier of the
                    // issue open in the now-reading fragment.
                    if (info.mibPath == contentFragment.issue!!.getIdentifier()) {
                        val event = AudioPlaylistEvent()
                        event.mAction = "stop"
                        EventBus.getDefault().post(event)
                    }
                }
            }

            // The cast throws if the host is not an AlvaVexActivity.
            val whiteLabelActivity = activity as AlvaVexActivity
            if (!whiteLabelActivity.isReaderOpen && contentFragment != null && !contentFragment.isRemoving) {
                fragmentManager!!.beginTransaction().remove(contentFragment).commitNow()
            }

            IssueManager.getInstance()!!.deleteIssue(info)

            // The saved search data is removed on the first pass; later passes find the key gone.
            // commit writes synchronously.
            if (prefs!!.contains(SEARCHED_DATA_KEY)) {
                prefsEditor!!.remove(SEARCHED_DATA_KEY)
                prefsEditor!!.commit()
            }
        }
    }

    /**
     * Always starts with the three fixed titles, so category k in the response becomes row k + 3.
     * With null input only those three remain; a non-null argument whose list is null throws.
     */
    fun loadCategoryNames(categories: Categories?) {
        categoryNames = ArrayList<String>()
        categoryNames!!.add(getString(R.string.all_issues_title))
        categoryNames!!.add(getString(R.string.my_issues_title))
        categoryNames!!.add(getString(R.string.downloaded_issues_title))
        if (categories != null) {
            for (category in categories.categories!!) {
                categoryNames!!.add(category.name.toString())
            }
        }
    }


    /**
     * In landscape or on a tablet the text is set at once. On a phone in portrait it waits for the
     * next layout pass, so the button's width is known. The listener removes itself first, so it
     * runs once. Titles of 20 or more characters are left-aligned past the button: a 200 px button
     * gives a left margin of 290. Shorter titles are centred with no margin. In this branch a null
     * title throws.
     */
    fun setCategoryText(title: CharSequence?) {
        val isTablet = ParcelUtils.isTablet(context)

        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || isTablet) {
            categoryTypeText!!.text = title
        } else {
            val buttonTreeObserver = categoriesButton!!.viewTreeObserver
            buttonTreeObserver
                    .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // Before Jelly Bean only the older removeGlobalOnLayoutListener name
                            // exists.
                            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                categoriesButton!!.viewTreeObserver
                                        .removeGlobalOnLayoutListener(this)
                            } else {
                                categoriesButton!!.viewTreeObserver
                                        .removeOnGlobalLayoutListener(this)
                            }
                            if (title!!.length >= 20) {
                                categoryTypeText!!.gravity = Gravity.LEFT
                                val params = categoryTypeText!!.layoutParams as RelativeLayout.LayoutParams
                                params.leftMargin = categoriesButton!!.width + 90
                                categoryTypeText!!.layoutParams = params
                            } else {
                                categoryTypeText!!.gravity = Gravity.CENTER
                                val params = categoryTypeText!!.layoutParams as RelativeLayout.LayoutParams
                                params.leftMargin = 0
                                categoryTypeText!!.layoutParams = params
                            }
                            categoryTypeText!!.text = title
                        }
                    })
        }
    }

    /**
     * The listener is attached here because the pager is created in onCreateView, which runs
     * before this.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // selectedPage is static, so the last selection carries over to the next instance
                // and is used when categories arrive.
                selectedPage = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // unused predefined function
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Navigation is off while the pager is dragging or settling, and back on once it
                // is idle.
                setNavigationEnabled(state == ViewPager.SCROLL_STATE_IDLE)
            }
        })
    }

    /**
     * The host must be a AlvaVexActivity, or the cast throws.
     */
    fun setNavigationEnabled(enabled: Boolean) {
        (activity as AlvaVexActivity).setNavigationEnabled(enabled)
    }

    /**
     * searchQuery, prefs, prefsEditor and selectedPage live here, so all instances share them.
     */
    companion object {
        private val TAG = "IssuesFragment"
        private val ADAPTER_STATE_KEY = "adapter-state"
        private var searchQuery: String? = null
        private val SEARCH_STRING_STATE_KEY = "search-string-state"
        private var prefs: SharedPreferences? = null
        private var prefsEditor: SharedPreferences.Editor? = null
        private val SEARCH_PREFS_FILE = "search_file"
        private val SEARCHED_DATA_KEY = "searched_data"
        private val PAGER_POSITION_KEY = "pager_position"
        var selectedPage = 0

        /**
         * Gives the listener and the fetch callback access to the private adapter.
         */
        fun getAdapter(fragment: IssuesFragment): ItemSource? {
            return fragment.issuesAdapter
        }

        /**
         * SearchExpandListener passes null on collapse, so the next menu preparation does not
         * re-expand search.
         */
        fun clearSearchQuery(s: String?) {
            searchQuery = s
        }

        fun isCategorySectionEnabled(fragment: IssuesFragment): Boolean {
            return fragment.categorySectionEnabled
        }

        val logTag: String
            get() = TAG
    }
}
