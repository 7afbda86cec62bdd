/*
 * LiveEvent message carrying a single non-null Id string for a new guide.
 */
package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent

data class ReportNewGuide( val Id:String) : LiveEvent
