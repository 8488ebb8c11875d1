/*
 * Shows one vertical of an issue as a vertical pager of slides. The fragment keeps a few values in
 * its arguments and finds its vertical by key in the issue. It is handed the issue at creation, or
 * re-reads it from the issue path when that field is lost after recreation. showBlock may be
 * called before or after the view exists: a pending block id is kept and applied once the pager is
 * built.
 */
package com.alvavex.svenbenny.mibkit.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.adapters.SlidePagerAdapter;
import com.alvavex.svenbenny.mibkit.interfaces.MibkitCallbacks;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.parser.IssueParser;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.verticals.VerticalItem;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;

import java.io.File;
import java.io.IOException;

/**
 * A vertical of an issue: its slides, paged up and down.
 */
public class IssuePageFragment extends Fragment implements VerticalItem {

    /**
     * Set by newInstance and null after the system recreates the fragment; vertical() then parses
     * the issue again.
     */
    private MIBIssue issue;
    /**
     * Not kept in the arguments, so it is lost on recreation until setListener sets it again.
     */
    private MibkitCallbacks listener;
    private IssueViewPager pager;
    /**
     * The block to jump to, kept until the pager exists and a slide holding that block is found.
     */
    private String startBlockId;

    public static IssuePageFragment newInstance(int position, String basePath, MibkitCallbacks listener, String id, String issuePath,
                                                float scale, String verticalName, IssueSize size, String format, String title,
                                                boolean pagingEnabled, String style, String options, MIBIssue issue) {
        // This overload passes false for pageList.
        return newInstance(position, basePath, listener, id, issuePath, scale, verticalName, size, format, title,
                pagingEnabled, style, options, false, issue);
    }

    /**
     * @param basePath      the vertical's folder, &lt;issuePath&gt;/verticals/&lt;key&gt;
     * @param pagingEnabled swiping pages the slides
     * @param pageList      position counts the issue's pages rather than its verticals
     */
    public static IssuePageFragment newInstance(int position, String basePath, MibkitCallbacks listener, String id, String issuePath,
                                                float scale, String verticalName, IssueSize size, String format, String title,
                                                boolean pagingEnabled, String style, String options, boolean pageList, MIBIssue issue) {
        IssuePageFragment fragment = new IssuePageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        // Only the last folder name is kept; for example, a basePath ending in "verticals/v3"
        // stores "v3", which vertical() matches against each vertical's key.
        args.putString("key", new File(basePath).getName());
        args.putString("issue-path", issuePath);
        args.putString("name", verticalName);
        args.putFloat("scale", scale);
        // The size is stored as two ints and rebuilt into an IssueSize in onCreateView.
        args.putIntArray("size", new int[]{size.width, size.height});
        args.putBoolean("paging", pagingEnabled);
        fragment.setArguments(args);
        fragment.listener = listener;
        fragment.issue = issue;
        return fragment;
    }

    public void setListener(MibkitCallbacks listener) {
        this.listener = listener;
    }

    /** The vertical, from the issue (read again from its folder after a restore). */
    private VerticalListElement vertical() {
        // Parsed at most once per fragment instance while it succeeds; later calls reuse the
        // field.
        if (issue == null) {
            try {
                issue = IssueParser.parse(getArguments().getString("issue-path"));
            } catch (IOException e) {
                // On a read error, an empty vertical is returned and the issue stays null, so the
                // next call tries to parse again.
                Logger.error("IssuePageFragment", e.getMessage());
                return new VerticalListElement();
            }
        }
        for (VerticalListElement vertical : issue.verticals) {
            // The first vertical whose key matches is returned; with no match, the caller gets an
            // empty VerticalListElement.
            if (vertical.key.equals(getArguments().getString("key"))) {
                return vertical;
            }
        }
        return new VerticalListElement();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int[] size = getArguments().getIntArray("size");
        pager = new IssueViewPager(getActivity());
        pager.setVertical(true);
        pager.setPagingEnabled(getArguments().getBoolean("paging"));
        // vertical() may parse the issue file here when the field was lost.
        pager.setAdapter(new SlidePagerAdapter(vertical().slides, getActivity(), new IssueSize(size[0], size[1]), getArguments().getFloat("scale")));
        // A block requested before the view existed is shown now.
        if (startBlockId != null) {
            showBlock(startBlockId);
        }
        return pager;
    }

    /**
     * Shows the slide holding the block with this id (now, or once the view is made).
     */
    public void showBlock(String blockId) {
        // Stored first, so that a call made before onCreateView is replayed there.
        startBlockId = blockId;
        if (pager == null) {
            return;
        }
        VerticalListElement vertical = vertical();
        // Every slide is searched without stopping. If the id appears on several slides, the last
        // one wins; if it appears on none, the id stays pending.
        for (int i = 0; i < vertical.slides.size(); i++) {
            for (Block block : vertical.slides.get(i).blocks) {
                if (block.id != null && block.id.equals(blockId)) {
                    // false jumps straight to the slide without animation.
                    pager.setCurrentItem(i, false);
                    startBlockId = null;
                }
            }
        }
    }

    @Override
    public String getVerticalId() {
        // The id comes from the vertical itself, which may require parsing the issue.
        return vertical().id;
    }

    @Override
    public String getVerticalName() {
        // The name and position come from the arguments, so they survive recreation without
        // needing the issue.
        return getArguments().getString("name");
    }

    @Override
    public int getVerticalPosition() {
        return getArguments().getInt("position");
    }
}
