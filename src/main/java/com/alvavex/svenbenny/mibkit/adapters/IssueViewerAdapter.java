package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.dialog.DownloadFragment;
import com.alvavex.svenbenny.mibkit.dialog.IssuePageFragment;
import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.interfaces.MibkitCallbacks;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import de.greenrobot.event.EventBus;

/**
 * Die IssueViewerAdapter-Klasse erbt von der FragmentStatePagerAdapter-Klasse aus der Android
 * Support-Bibliothek. StatePagerAdapter sind effizienter erschaffene PagerAdapter, die verwendet werden sollen,
 * wenn viele ungewisse Seiten angezeigt werden sollen.
 */
public class IssueViewerAdapter extends FragmentStatePagerAdapter {

    private static String TAG = IssueViewerAdapter.class.getSimpleName();

    private FragmentManager fragmentManager;

    private MIBIssue issue; // das aktuelle issue, z.B. 20160424
    private MibkitCallbacks listener; // der listener
    private SparseArray<IssuePageFragment> fragments;

    private Context context;
    private String issueKey;
    private String sessionId;

    /**
     * Konstruktor
     *
     * @param fm       fragment manager
     * @param issue    das aktuelle issue, z.B. 20160424_m00
     * @param listener der listener
     * @param context
     * @param issueKey
     */
    public IssueViewerAdapter(FragmentManager fm, MIBIssue issue, MibkitCallbacks listener, Context context, String issueKey, String session) {
        // The FragmentManager is kept because restoreState needs it to look up saved fragments.
        super(fm);
        this.fragmentManager = fm;
        this.issue = issue;
        this.listener = listener;
        // Tracks only IssuePageFragments by position; download pages are never stored here.
        this.fragments = new SparseArray<>();

        this.context = context;
        this.issueKey = issueKey;
        this.sessionId = session;

    }

    /**
     * Fragment an der Stelle p des ViewPagers anzeigen.
     *
     * @param position Position im ViewPager
     * @return Fragment das angezeigt werden soll: IssuePageFragment oder DownloadFragment
     */
    @Override
    public Fragment getItem(int position) {
        Logger.debug(TAG, "getItem: " + position);
        IssuePageFragment f;

        // Lade die Seite, falls sie noch nicht gedownloaded wurde
        VerticalListElement verticalElement = issue.verticals.get(position);
        // Without an issueKey the download check is skipped, and a page fragment is built even if
        // the vertical is not downloaded.
        if (issueKey != null && !MIBDownloadService.isDownloaded(issue.path, verticalElement.key)) {
            // Worked numbers: with 10 verticals at position 3, getCount() - position is 7 and
            // getCount() + 3 is 13.
            DownloadFragment downloadFragment = DownloadFragment.newInstance(verticalElement.name, verticalElement.key, issue.title, position, issue.path,
                    issueKey, sessionId, getCount() - position, getCount() + 3);

            // The same fragment instance is sent with the event and then returned.
            EventBus.getDefault().post(new DownloadVerticalEvent(issueKey, sessionId, issue.path, verticalElement.key, downloadFragment, getCount() - position));

            return downloadFragment;
        }

        // Example: "<path>/verticals/<key>", built from the issue path and the vertical key.
        String basePath = issue.path + "/verticals/" + verticalElement.key;
        IssueSize issueSize = new IssueSize(issue.width, issue.height);
        f = IssuePageFragment.newInstance(position, basePath, listener, issue.id, issue.path,
                issue.scale, verticalElement.name, issueSize, issue.format, issue.title, issue.pagingEnabled,
                issue.style, issue.options, issue);

        return f;
    }

    /**
     * Anzahl an Seiten, die der ViewPager anzeigen soll
     *
     * @return Anzahl Verticals. (Mindestens 0&gt;)
     */
    @Override
    public int getCount() {
        // A null issue counts as zero pages; verticals itself must not be null.
        return this.issue != null ? this.issue.verticals.size() : 0;
    }


    @Override
    public void destroyItem(ViewGroup container, int p, Object o) {
        // o must be non-null, because toString is called on it.
        Logger.debug(TAG, "destroyItem p: " + p + " o: " + o.toString());
        super.destroyItem(container, p, o);
        // The entry is removed, so getFragment returns null for pages that are no longer attached.
        fragments.remove(p);

        // A discarded download page posts an event carrying the fragment and its vertical key.
        if (DownloadFragment.class.isInstance(o)) {
            EventBus.getDefault().post(new VerticalDownloadListenerEvent(VerticalDownloadListenerEvent.ACTION_REMOVE, (DownloadFragment) o, issueKey, issue.verticals.get(p).key));
        }
    }

    /**
     * Get fragments by position
     * @param p the position
     * @return
     */
    public IssuePageFragment getFragment(int p) {
        return fragments.get(p);
    }



    /**
     * DownloadFragments werden immer neu erzeugt, alle anderen bleiben unverändert.
     * @param o
     * @return
     */
    @Override
    public int getItemPosition(Object o) {
        // With POSITION_NONE, notifyDataSetChanged drops a download page and calls getItem again.
        // Once the vertical is downloaded, that call yields the page fragment.
        if (DownloadFragment.class.isInstance(o)) {
            return POSITION_NONE;
        } else {
            return POSITION_UNCHANGED;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Logger.debug(TAG, "instantiateItem " + position);
        // super may return a fragment the FragmentManager restored, which never passed through
        // getItem. The listener is therefore set again here.
        Object f = super.instantiateItem(container, position);
        if (IssuePageFragment.class.isInstance(f)) {
            IssuePageFragment fragment = (IssuePageFragment) f;
            fragment.setListener(listener);
            this.fragments.put(position, fragment);
        }

        return f;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        if (state != null) {
            Bundle bundle = (Bundle) state;
            // The map is rebuilt entirely from the fragments restored by super.
            this.fragments.clear();
            Iterable<String> keys = bundle.keySet();
            for (String key : keys) {
                // FragmentStatePagerAdapter saves each fragment under "f" plus its position, e.g.
                // "f4" for position 4; other keys are skipped. A key starting with "f" but not
                // followed by digits would make parseInt throw.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = this.fragmentManager.getFragment(bundle, key);
                    // Download fragments can be restored too, but only IssuePageFragments are
                    // tracked.
                    if (f != null && IssuePageFragment.class.isInstance(f)) {
                        this.fragments.put(index, (IssuePageFragment) f);
                    }
                }
            }
        }
    }
}
