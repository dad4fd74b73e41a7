// Plain stand-in for InMobi's banner view, which the registry does not serve: no ad ever comes,
// so each load reports a no-fill failure to the listener later on the main thread.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends View {
    private BannerAdEventListener listener;
    private int refreshInterval;

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus("NO_FILL"));
            }
        });
    }

    /**
     * Stored only, so no refresh runs, whereas InMobi reloads banners at this interval.
     */
    public void setRefreshInterval(int seconds) {
        refreshInterval = seconds;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }
}
