/*
 * Event type for LiveEventBus carrying one account ID.
 */
package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent

data class ReportRegister(val accountId: String):LiveEvent{
}
