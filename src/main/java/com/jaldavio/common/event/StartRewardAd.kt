package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent

/*
 * 开始广告
 */
class StartRewardAd(val userId: String, val ad_position_type: String) : LiveEvent
