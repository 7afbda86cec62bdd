/*
 * Sends analytics from two event-bus streams. The engine's JSON state reports go out as
 * engine_state, and payment reports are rebuilt into a JSON object and go out as payment. Advice
 * runs after methods annotated ActivityOnCreate, where it takes the SDK instance for that activity
 * and registers both observers. Advice also runs after methods annotated ActivityOnDestroy, where
 * it removes them. AspectSingleton keeps one aspect object and hands it out through aspectOf(), so
 * every activity's advice shares the same observers.
 */
package com.jaldavio.thinkingdata

import android.app.Activity
import androidx.lifecycle.Observer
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

    /**
     * Set on each activity create before any observer is added, so the observers only run once it
     * is assigned. A later create replaces it with the instance for the newer activity.
     */
    private lateinit var instance: ThinkingAnalyticsSDK

    private val engineStateObserver = Observer<ReportJSONEvent> {
        instance.track("engine_state", it.obj)
    }
    private val paymentObserver = Observer<ReportPayment> {
        val properties = JSONObject()
        properties.put("transactionId", it.transactionId)
        properties.put("paymentType", it.paymentType)
        properties.put("currencyType", it.currencyType)
        // Converted to a double for the JSON. A whole amount such as 6 still reads as 6 in the
        // tracked text, because JSONObject writes whole doubles without a fraction.
        properties.put("currencyAmount", it.currencyAmount.toDouble())
        instance.track("payment", properties)
    }

    /** The aspect keeps one set of observers: a repeated create takes them off before adding them again. */
    @After("execution(* *(..)) && activityOnCreate()")
    fun onActivityCreate(joinPoint: JoinPoint) {
        val obj = joinPoint.getThis()
        if (obj is Activity) {
            instance = ThinkingAnalyticsSDK.sharedInstance(obj, APP_ID, SERVER_URL)
            // Removing before adding keeps a second create from registering the same observer
            // twice. This way each event is tracked once, even with two game screens alive.
            onActivityDestroy(joinPoint)
            LiveEventBus.get(ReportJSONEvent::class.java).observeForever(engineStateObserver)
            LiveEventBus.get(ReportPayment::class.java).observeForever(paymentObserver)
        }
    }

    @After("execution(* *(..)) && activityOnDestroy()")
    fun onActivityDestroy(joinPoint: JoinPoint) {
        LiveEventBus.get(ReportJSONEvent::class.java).removeObserver(engineStateObserver)
        LiveEventBus.get(ReportPayment::class.java).removeObserver(paymentObserver)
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
