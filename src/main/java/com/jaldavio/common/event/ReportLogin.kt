/*
 * LiveEvent message holding the non-null account id string of a login.
 */
package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent

data class ReportLogin(val accountId : String):LiveEvent
