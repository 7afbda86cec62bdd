/*
 * LiveEvent message with an ad platform, an ad id and a fill value, all as non-null strings.
 */
package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent

data class ReportAdShow(val adPlatform: String, val adId: String, val fill:String) : LiveEvent
