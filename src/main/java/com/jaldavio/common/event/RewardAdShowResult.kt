package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent

/*
 * 展示激励广告后的结果
 */
data class RewardAdShowResult(val isSuccess:Boolean) :LiveEvent
