// Part of the stand-in for TopOn's reward video ad SDK: what a reward video reports.
package com.anythink.rewardvideo.api;

import com.anythink.core.api.AdError;

public interface ATRewardVideoListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailed(AdError error);

    void onReward();

    void onRewardedVideoAdClosed();
}
