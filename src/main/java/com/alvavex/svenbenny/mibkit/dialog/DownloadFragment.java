/*
 * Shows a centred "downloading" message for one vertical and listens for the download service's
 * outcome. If the vertical is already on disk when the view is built, the page acts as though the
 * download just finished. On completion, the parent ViewPager's adapter rebuilds its pages; on
 * failure, the text changes to an error. Both callbacks post to the main thread, so the service
 * may call them from any thread.
 */
package com.alvavex.svenbenny.mibkit.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

/**
 * The page of a vertical not on the device yet: it says so while the download service fetches
 * the vertical (IssueViewerAdapter asks for it), then has the pager show the vertical instead.
 */
public class DownloadFragment extends Fragment implements MIBDownloadService.DownloadListener {

    /**
     * Listener calls may arrive off the main thread, so views are touched only from tasks posted
     * here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView text;

    /**
     * @param remaining verticals from this one to the last
     * @param total     the issue's verticals and three more
     */
    public static DownloadFragment newInstance(String verticalName, String verticalKey, String issueTitle, int position,
                                               String issuePath, String issueKey, String sessionId, int remaining, int total) {
        DownloadFragment fragment = new DownloadFragment();
        // Arguments survive recreation, so the view reads the name, key and issue path from them
        // rather than from fields.
        Bundle args = new Bundle();
        args.putString("name", verticalName);
        args.putString("key", verticalKey);
        args.putString("issue-path", issuePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.downloading_vertical, getArguments().getString("name")));
        // Checked after the text is set, so a vertical that finished before this page was built
        // still refreshes the pager.
        if (MIBDownloadService.isDownloaded(getArguments().getString("issue-path"), getArguments().getString("key"))) {
            // The work is posted, so it runs after onCreateView returns, when getView is no longer
            // null.
            onDownloadComplete(null);
        }
        return text;
    }

    /** Has the pager build this page again: the vertical's own now. */
    @Override
    public void onDownloadComplete(String issueUrl) {
        // When the view is gone, or its direct parent is not a ViewPager, nothing happens.
        main.post(() -> {
            View view = getView();
            if (view != null && view.getParent() instanceof ViewPager) {
                ((ViewPager) view.getParent()).getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDownloadFailed(String issueUrl, int reason) {
        main.post(() -> {
            // text is null before onCreateView, so a failure reported that early changes nothing.
            if (text != null) {
                text.setText(R.string.download_failed);
            }
        });
    }
}
