// Stand-in for TopOn's reward video ad SDK (an ad service that can't be had here): it has no ads
// to serve, so every load fails, unless a test's own call to rewardForTest lets the ad load and
// reward the viewer.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.AdError;

import java.util.Map;

public class ATRewardVideoAd {
    private static boolean reward;

    private final String placementId;
    private ATRewardVideoListener listener;

    public static void rewardForTest(boolean rewarded) {
        reward = rewarded;
    }

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    /** The user id for the ad server's reward check, which has no counterpart here. */
    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    public void load() {
        if (reward) {
            listener.onRewardedVideoAdLoaded();
        } else {
            listener.onRewardedVideoAdFailed(new AdError("no fill for " + placementId));
        }
    }

    public void show(Activity activity) {
        listener.onReward();
        listener.onRewardedVideoAdClosed();
    }
}
