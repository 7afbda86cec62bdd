/*
 * Event type for LiveEventBus carrying a transaction ID, payment type, currency type and amount.
 */
package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent

data class ReportPayment(
    val transactionId: String,
    val paymentType: String,
    val currencyType: String,
    val currencyAmount: Float
) : LiveEvent {
}
