/*
 * LiveEvent message pairing an ad platform string with an ad id string.
 */
package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent

data class ReportAdClick(val adPlatform:String, val adId:String) : LiveEvent
