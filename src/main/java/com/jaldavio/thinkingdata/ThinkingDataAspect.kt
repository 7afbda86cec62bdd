package com.jaldavio.thinkingdata

import android.app.Activity
import cn.thinkingdata.android.ThinkingAnalyticsSDK
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jaldavio.common.AspectSingleton
import com.jaldavio.common.event.ReportJSONEvent
import com.jaldavio.common.event.ReportPayment
import org.aspectj.lang.JoinPoint
import org.aspectj.lang.NoAspectBoundException
import org.aspectj.lang.annotation.After
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut
import org.json.JSONObject

/**
 * 数数统计
 * Tracks the engine's state reports and the game's payments.
 */
@Aspect
class ThinkingDataAspect {

    @After("execution(* *(..)) && activityOnCreate()")
    fun onActivityCreate(joinPoint: JoinPoint) {
        val obj = joinPoint.getThis()
        if (obj is Activity) {
            val instance = ThinkingAnalyticsSDK.sharedInstance(obj, APP_ID, SERVER_URL)
            LiveEventBus.get(ReportJSONEvent::class.java).observeForever {
                instance.track("engine_state", it.obj)
            }
            LiveEventBus.get(ReportPayment::class.java).observeForever {
                val properties = JSONObject()
                properties.put("transactionId", it.transactionId)
                properties.put("paymentType", it.paymentType)
                properties.put("currencyType", it.currencyType)
                properties.put("currencyAmount", it.currencyAmount.toDouble())
                instance.track("payment", properties)
            }
        }
    }

    @After("execution(* *(..)) && activityOnDestroy()")
    fun onActivityDestroy(joinPoint: JoinPoint) {
        LiveEventBus.get(ReportJSONEvent::class.java).removeObserver {

        }
        LiveEventBus.get(ReportPayment::class.java).removeObserver {

        }
    }

    @Pointcut("@annotation(com.jaldavio.common.ActivityOnCreate)")
    fun activityOnCreate() {
    }

    @Pointcut("@annotation(com.jaldavio.common.ActivityOnDestroy)")
    fun activityOnDestroy() {
    }

    companion object {
        const val APP_ID = "YOUR_THINKINGDATA_APP_ID"
        const val SERVER_URL = "YOUR_THINKINGDATA_SERVER_URL"

        private val singleton = AspectSingleton("com.jaldavio.thinkingdata.ThinkingDataAspect") { ThinkingDataAspect() }

        @JvmStatic
        @Throws(NoAspectBoundException::class)
        fun aspectOf(): ThinkingDataAspect = singleton.aspectOf()
    }
}
