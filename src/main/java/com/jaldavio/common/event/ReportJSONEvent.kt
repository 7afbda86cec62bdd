/*
 * LiveEvent message wrapping a JSONObject; data-class equality falls back to JSONObject's own
 * equals.
 */
package com.jaldavio.common.event

import com.jeremyliao.liveeventbus.core.LiveEvent
import org.json.JSONObject

data class ReportJSONEvent( val obj:JSONObject):LiveEvent
