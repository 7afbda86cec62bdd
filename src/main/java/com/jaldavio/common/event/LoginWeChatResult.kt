/*
 * LiveEvent message wrapping one LoginUserInfo as the result of a WeChat login.
 */
package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent
import com.jaldavio.common.bean.LoginUserInfo

data class LoginWeChatResult(val userinfo:LoginUserInfo):LiveEvent
