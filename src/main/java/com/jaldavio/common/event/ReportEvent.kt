/*
 * LiveEvent message carrying only a non-null event name string.
 */
package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent

data class ReportEvent(val eventName : String):LiveEvent
