/*
 * Turns each StartRewardAd event into a rewarded video ad shown on the most recently created
 * activity, then posts a RewardAdShowResult saying whether the reward was earned. Advice after
 * methods annotated ActivityOnCreate stores the activity and registers the single observer. Advice
 * after methods annotated ActivityOnDestroy unregisters it and forgets the activity. Each request
 * builds its own ad object, whose listener loads, shows and reports, so the answer arrives later
 * through the event bus rather than as a return value.
 */
package com.jaldavio.topon

import android.app.Activity
import android.util.Log
import androidx.lifecycle.Observer
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jaldavio.common.AspectSingleton
import com.jaldavio.common.event.RewardAdShowResult
import com.jaldavio.common.event.StartRewardAd
import com.jaldavio.lovegarden.ads.AdCode
import org.aspectj.lang.JoinPoint
import org.aspectj.lang.NoAspectBoundException
import org.aspectj.lang.annotation.After
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut

/**
 * 激励广告
 * Shows a reward video for each StartRewardAd and posts whether the reward was earned.
 */
@Aspect
class TopOnAspect {
    val TAG: String = TopOnAspect::class.java.simpleName

    /**
     * Non-null while the observer is registered: create sets it after removing the observer, and
     * destroy clears it after removing the observer. This is what lets the observer dereference
     * it.
     */
    private var activity: Activity? = null
    private val startRewardAdObserver = Observer<StartRewardAd> { showRewardAd(activity!!, it) }

    /** The aspect keeps one observer for the latest activity: a repeated create takes it off before adding it again. */
    @After("execution(* *(..)) && activityOnCreate()")
    fun onActivityCreate(joinPoint: JoinPoint) {
        val obj = joinPoint.getThis()
        if (obj is Activity) {
            // Detaching first keeps a single registration even when several activities are
            // created. The newest activity then receives every ad.
            onActivityDestroy(joinPoint)
            activity = obj
            LiveEventBus.get(StartRewardAd::class.java).observeForever(startRewardAdObserver)
        }
    }

    private fun showRewardAd(activity: Activity, event: StartRewardAd) {
        // Only the exact string horizontal picks the horizontal placement. Vertical, any other
        // value, or null falls back to the vertical one.
        val placementId = if (event.ad_position_type == "horizontal") AdCode.reward_horizontal_code else AdCode.reward_vertical_code
        val rewardVideoAd = ATRewardVideoAd(activity, placementId)
        rewardVideoAd.setLocalExtra(mapOf<String, Any>("user_id" to event.userId))
        // Set by onReward and read when the ad closes. If the ad is closed before the reward is
        // granted, the answer is false.
        var rewarded = false
        rewardVideoAd.setAdListener(object : ATRewardVideoListener {
            override fun onRewardedVideoAdLoaded() {
                rewardVideoAd.show(activity)
            }

            override fun onRewardedVideoAdFailed(error: AdError) {
                Log.e(TAG, "reward ad failed: " + error.fullErrorInfo)
                // A load failure answers false, so the game gets an answer even when no ad is
                // shown.
                LiveEventBus.get(RewardAdShowResult::class.java).post(RewardAdShowResult(false))
            }

            override fun onReward() {
                rewarded = true
            }

            override fun onRewardedVideoAdClosed() {
                LiveEventBus.get(RewardAdShowResult::class.java).post(RewardAdShowResult(rewarded))
            }
        })
        // Loading starts the chain. Once loaded, the ad is shown, and the answer is posted from
        // either the failure callback or the close callback.
        rewardVideoAd.load()
    }

    @After("execution(* *(..)) && activityOnDestroy()")
    fun onActivityDestroy(joinPoint: JoinPoint) {
        LiveEventBus.get(StartRewardAd::class.java).removeObserver(startRewardAdObserver)
        activity = null
    }

    @Pointcut("@annotation(com.jaldavio.common.ActivityOnCreate)")
    fun activityOnCreate() {
    }

    @Pointcut("@annotation(com.jaldavio.common.ActivityOnDestroy)")
    fun activityOnDestroy() {
    }

    companion object {
        private val singleton = AspectSingleton("com.jaldavio.topon.TopOnAspect") { TopOnAspect() }

        @JvmStatic
        @Throws(NoAspectBoundException::class)
        fun aspectOf(): TopOnAspect = singleton.aspectOf()
    }
}
