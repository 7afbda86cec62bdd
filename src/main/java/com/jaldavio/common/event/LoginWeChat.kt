/*
 * LiveEvent message holding the Activity tied to a WeChat login event.
 */
package com.jaldavio.common.event

import android.app.Activity
import com.jeremyliao.liveeventbus.core.LiveEvent

data class LoginWeChat(val activity: Activity)  : LiveEvent
