/*
 * Pages through every entry of the issue's pages list and gives each position an IssuePageFragment
 * rooted in that page's vertical folder. Fragments supplied by the base class are recorded by
 * position in instantiateItem, dropped in destroyItem and rebuilt from the saved Bundle in
 * restoreState. getFragment hands out the fragments recorded this way.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.dialog.IssuePageFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;

/*
 * This adapter creates the viewer pager.
 */
public class VerticalPagerAdapter extends FragmentStatePagerAdapter {

    private static String TAG = "VerticalPagerAdapter";

    private FragmentManager fragmentManager;

    private MIBIssue issue; // das aktuelle issue, z.B. 20160424
    /**
     * Holds only the fragments the pager currently has, keyed by position.
     */
    private SparseArray<IssuePageFragment> fragments;

    /**
     * Konstruktor
     *
     * @param fm        fragment manager
     * @param issue     das aktuelle issue, z.B. 20160424_m00
     */
    public VerticalPagerAdapter(FragmentManager fm, MIBIssue issue) {
        super(fm);
        this.fragmentManager = fm;
        this.issue = issue;
        this.fragments = new SparseArray<>();
    }

    /**
     * Fragment an der Stelle p des ViewPagers anzeigen.
     *
     * @param p Position im ViewPager
     * @return Fragment das angezeigt werden soll.
     */
    @Override
    public Fragment getItem(int p) {
        Logger.debug(TAG, "getItem: " + p);
        IssuePageFragment f;

        String vKey;
        // The position indexes pages, not verticals; the page supplies the vertical key used for
        // both the folder and the name.
        vKey = this.issue.pages.get(p).verticalKey;

        String basePath = this.issue.path + "/verticals/" + vKey;
        IssueSize issueSize = new IssueSize(issue.width, issue.height);
        // No listener is passed, the scale is 0 and paging is off.
        f = IssuePageFragment.newInstance(p, basePath, null, issue.id, issue.path,
                0, this.issue.getVerticalName(vKey), issueSize, issue.format, issue.title, false,
                issue.style, issue.options, true, issue);

        return f;
    }

    /**
     * Anzahl an Seiten, die der ViewPager anzeigen soll
     *
     * @return Anzahl Seiten. (Mindestens 0&gt;)
     */
    @Override
    public int getCount() {
        // A null issue, a null pages list and an empty list all give 0 pages.
        if (this.issue != null && this.issue.pages != null && this.issue.pages.size() > 0) {
            return this.issue.pages.size();
        } else {
            return 0;
        }
    }


    @Override
    public void destroyItem(ViewGroup container, int p, Object o) {
        super.destroyItem(container, p, o);
        fragments.remove(p);
        Logger.debug(TAG, "destroyItem " + p);
    }

    /**
     * Get fragmetns by Position
     * @param p Position
     * @return IssuePageFragment
     */
    public IssuePageFragment getFragment(int p) {
        // When no fragment is held at p, the last page's fragment is returned instead: with 3
        // pages and p = 5, that is the one at 2. It can also be null if the pager does not hold
        // it.
        if (fragments.get(p) == null)
            return fragments.get(getCount()-1);
        return fragments.get(p);
    }

    @Override
    public int getItemPosition(Object o) {
        // POSITION_NONE makes every notifyDataSetChanged drop and recreate all held fragments.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        IssuePageFragment fragment = (IssuePageFragment) super.instantiateItem(container, position);
        if (fragment != null) {
            fragment.getView();
        }
        Logger.debug(TAG, "instantiateItem " + position);
        // The fragment may come from the base class's saved state rather than from getItem, so it
        // is recorded here on every instantiation.
        this.fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        if (state != null) {
            Bundle bundle = (Bundle) state;
            this.fragments.clear();
            Iterable<String> keys = bundle.keySet();
            for (String key : keys) {
                // The base class saves each fragment under a key of f followed by its position, so
                // f3 stands for position 3; other keys are skipped.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    IssuePageFragment f = (IssuePageFragment) this.fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        this.fragments.put(index, f);
                    }
                }
            }
        }
    }
}
