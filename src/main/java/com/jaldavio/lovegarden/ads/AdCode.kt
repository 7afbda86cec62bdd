/*
 * Collects integer request codes for ads, logins and platform calls, along with ad code strings
 * and message-name strings, as compile-time constants that other code can switch on.
 */
package com.jaldavio.lovegarden.ads

object AdCode {
    /**
     * The integer codes run from 100 to 116 with no gaps or repeats, so each value picks out
     * exactly one request.
     */
    const val OPENADSDK = 100 //OPENADSDK常量
    const val SplashAd = 101 //开屏广告常量
    const val RewardVideoAd = 102 //触发广告常量
    const val FullScreenVideoAd = 103 //触发广告常量
    const val BannerExpressAd = 104 //触发广告常量
    const val InteractionAd = 105 //触发广告常量
    /**
     * Both reward codes hold the same text, so nothing here tells the vertical and horizontal
     * placements apart.
     */
    const val reward_vertical_code = "YOUR_REWARD_AD_CODE"
    const val reward_horizontal_code = "YOUR_REWARD_AD_CODE"
    const val LoginQQ = 106 //qq登录常量
    const val LoginWx = 107 //wx登录常量
    const val LoginFaceBook = 108 //facebook登录常量

    const val GetSystemInfoSync = 109 //GetSystemInfoSync常量
    const val GetUserInfo = 110 //GetUserInfo常量
    const val LoginGoogle = 111 //LoginGoogle常量
    const val ShareImage = 112 //ShareImage常量
    const val GetVersionCode = 113 //GetVersionCode常量
    const val DownloadApk = 114 //DownloadApk常量
    const val PayAndroid = 115 //PayAndroid常量
    const val RetrieveVisitorAccountId = 116 //RetrieveVisitorAccountId常量

    /**
     * These message names are matched as text, not by the integer codes above.
     */
    const val MSG_TrackingIO = "TrackingIO" //TrackingIO信息
    const val MSG_RewardVideoAd = "RewardVideoAd" //RewardVideoAd信息
    const val MSG_PayAndroid = "PayAndroid" //PayAndroid信息
    const val MSG_RetrieveVisitorAccountId = "RetrieveVisitorAccountId" //RetrieveVisitorAccountId信息
    const val MSG_StoreVisitorAccountId = "StoreVisitorAccountId" //StoreVisitorAccountId信息
}
