/*
 * LiveEvent message wrapping a single PayInfo so a payment outcome can be posted as one event.
 */
package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent
import com.jaldavio.common.bean.PayInfo

data class PayResult(val payInfo: PayInfo) : LiveEvent
