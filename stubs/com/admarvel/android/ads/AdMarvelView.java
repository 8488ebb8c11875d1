/*
 * Stand-in for the AdMarvel ad SDK's banner view (see AdMarvelUtils): an empty view that answers
 * every ad request as an ad server with no fill does, with onRequestAd and then onFailedToReceiveAd
 * (NO_AD_FOUND) on the main thread.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

    public interface AdMarvelViewListener {
        void onReceiveAd(AdMarvelView view);

        void onFailedToReceiveAd(AdMarvelView view, int adSpaceId, AdMarvelUtils.ErrorReason reason);

        void onRequestAd(AdMarvelView view);

        void onClickAd(AdMarvelView view, String url);

        void onExpand(AdMarvelView view);

        void onClose(AdMarvelView view);

        void onAdUnloaded(AdMarvelView view);
    }

    private AdMarvelViewListener listener;

    public AdMarvelView(Context context, AdSize size) {
        super(context);
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void requestNewAd(Map<String, Object> params, String partnerId, String siteId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onRequestAd(this);
                listener.onFailedToReceiveAd(this, 0, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
            }
        });
    }

    public void setTextBorderColor(int color) {
    }

    public void setTextFontColor(int color) {
    }

    public void setTextBackgroundColor(int color) {
    }

    public void focus() {
        requestFocus();
    }

    public void resume(Activity activity) {
    }

    public void pause(Activity activity) {
    }

    public void destroy() {
        listener = null;
    }
}
