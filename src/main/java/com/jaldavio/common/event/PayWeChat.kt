/*
 * LiveEvent message carrying an Activity with nullable payData and result strings.
 */
package com.jaldavio.common.event

import android.app.Activity
import com.jeremyliao.liveeventbus.core.LiveEvent

data class PayWeChat(val activity: Activity,val payData : String?, val result: String?)  : LiveEvent
