/*
 * LiveEvent message holding a single Long duration value for the app.
 */
package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent

data class ReportAppDuration(val duration:Long) : LiveEvent
