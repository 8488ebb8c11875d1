/*
 * Builds its screen in code from two extras: the address and a boolean array of options. An
 * optional share button sits above a WebView that fills the rest of the screen. JavaScript is
 * always on and zoom controls follow the zoom flag. A PDF address is wrapped in a document
 * viewer's address before loading.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alvavex.svenbenny.mibkit.R;

/**
 * Shows a web page, or a local HTML file, in a WebView; a PDF on the web shows through Google's
 * document viewer. Links open in the browser only with allowExternalBrowser; with share, a button
 * shares the address.
 */
public class WebViewActivity extends Activity {

    private static final String EXTRA_URL = "url";
    /**
     * The flags are stored by position and read by index in onCreate: 0 allowExternalBrowser, 1
     * share, 2 zoom, 3 pdf.
     */
    private static final String EXTRA_FLAGS = "flags";

    public static Bundle createExtras(String url, boolean allowExternalBrowser, boolean share) {
        // Each shorter overload passes false for the flags it lacks, so this form means no zoom
        // and no PDF.
        return createExtras(url, allowExternalBrowser, share, false);
    }

    /** @param zoom the page can be zoomed */
    public static Bundle createExtras(String url, boolean allowExternalBrowser, boolean share, boolean zoom) {
        return createExtras(url, allowExternalBrowser, share, zoom, false);
    }

    /** @param pdf the url is a PDF */
    public static Bundle createExtras(String url, boolean allowExternalBrowser, boolean share, boolean zoom, boolean pdf) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_URL, url);
        extras.putBooleanArray(EXTRA_FLAGS, new boolean[]{allowExternalBrowser, share, zoom, pdf});
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String url = getIntent().getStringExtra(EXTRA_URL);
        boolean[] flags = getIntent().getBooleanArrayExtra(EXTRA_FLAGS);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (flags[1]) {
            Button share = new Button(this);
            share.setText(R.string.menu_share);
            share.setOnClickListener(v -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null)));
            layout.addView(share);
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(flags[2]);
        // A WebView with no WebViewClient hands link clicks to another app. A plain client keeps
        // navigation inside this WebView, which is what happens when allowExternalBrowser is
        // false.
        if (!flags[0]) {
            webView.setWebViewClient(new WebViewClient());
        }
        // The address is encoded as one query value so its own ? and & are not read as the
        // viewer's; for example, "a.pdf?x=1&y=2" becomes "a.pdf%3Fx%3D1%26y%3D2".
        webView.loadUrl(flags[3] ? "https://docs.google.com/viewer?url=" + Uri.encode(url) : url);
        // MATCH_PARENT height in the vertical layout gives the WebView all the space below the
        // share button.
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);
    }
}
