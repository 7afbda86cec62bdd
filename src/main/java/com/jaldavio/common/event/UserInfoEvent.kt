package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent
import com.jaldavio.common.bean.LoginUserInfo

/*
 * 用户信息
 */
data class UserInfoEvent(val userInfo: LoginUserInfo) :LiveEvent
