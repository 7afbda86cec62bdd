/*
 * Forwards app lifecycle and report events to the Reyun Tracking SDK through AspectJ advice. After
 * an ApplicationOnCreate-annotated method runs on an Application, the SDK is initialised with the
 * app key and secret. After an ActivityOnCreate-annotated method runs on an Activity, six
 * observers attach to LiveEventBus channels, and each one passes its event to the matching
 * Tracking call. ActivityOnDestroy advice removes those observers again. The observers are fields
 * of the aspect, so advice on different activities adds and removes the same observer objects
 * whenever aspectOf yields the same instance.
 */
package com.jaldavio.reyun

import android.app.Activity
import android.app.Application
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jaldavio.common.AspectSingleton
import com.jaldavio.common.event.ReportAdClick
import com.jaldavio.common.event.ReportAdShow
import com.jaldavio.common.event.ReportAppDuration
import com.jaldavio.common.event.ReportEvent
import com.jaldavio.common.event.ReportLogin
import com.jaldavio.common.event.ReportRegister
import com.reyun.tracking.sdk.Tracking
import org.aspectj.lang.JoinPoint
import org.aspectj.lang.NoAspectBoundException
import org.aspectj.lang.annotation.After
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut

@Aspect
class ReyunAspect {

    /**
     * The pointcut matches any annotated execution. The is-Application check skips annotated
     * methods on other classes.
     */
    @After("execution(* *(..)) && applicationOnCreate()")
    fun onApplicationCreate(joinPoint: JoinPoint) {
        val obj = joinPoint.getThis()
        if (obj is Application) {
            Tracking.initWithKeyAndChannelId(obj, APP_KEY, APP_SECRET)

        }
    }


    /**
     * Account ids get an "android_" prefix, so account 42 reaches the SDK as android_42.
     */
    private val registerObserver = Observer<ReportRegister> {
        Tracking.setRegisterWithAccountID("android_" + it.accountId)
    }
    private val loginObserver = Observer<ReportLogin> {
        Tracking.setLoginSuccessBusiness("android_" + it.accountId)
    }
    private val adShowObserver = Observer<ReportAdShow> {
        Tracking.setAdShow(it.adPlatform,it.adId,it.fill)
    }
    private val adClickObserver = Observer<ReportAdClick> {
        Tracking.setAdClick(it.adPlatform,it.adId)
    }
    private val appDurationObserver = Observer<ReportAppDuration> {
        Tracking.setAppDuration(it.duration)
    }
    private val eventObserver = Observer<ReportEvent> {
        Tracking.setEvent(it.eventName)
    }

    @After("execution(* *(..)) && activityOnCreate()")
    fun onActivityCreate(joinPoint: JoinPoint) {
        val obj = joinPoint.getThis()
        if (obj is Activity) {
            // observeForever takes no lifecycle owner, so the aspect keeps one set of observers:
            // each annotated call takes them off before adding them again, and destroy removes them.
            onActivityDestroy(joinPoint)
            // Each channel is keyed by its event class, so posting a ReportLogin reaches only
            // loginObserver.
            LiveEventBus.get(ReportRegister::class.java).observeForever(registerObserver)
            LiveEventBus.get(ReportLogin::class.java).observeForever(loginObserver)
            LiveEventBus.get(ReportAdShow::class.java).observeForever(adShowObserver)
            LiveEventBus.get(ReportAdClick::class.java).observeForever(adClickObserver)
            LiveEventBus.get(ReportAppDuration::class.java).observeForever(appDurationObserver)
            LiveEventBus.get(ReportEvent::class.java).observeForever(eventObserver)
        }
    }

    @After("execution(* *(..)) && activityOnDestroy()")
    fun onActivityDestroy(joinPoint: JoinPoint) {
        val obj = joinPoint.getThis()
        // Any annotated activity's destroy removes all six observers. With two activities open,
        // closing one stops forwarding until another annotated onCreate runs.
        if (obj is Activity) {
            LiveEventBus.get(ReportRegister::class.java).removeObserver(registerObserver)
            LiveEventBus.get(ReportLogin::class.java).removeObserver(loginObserver)
            LiveEventBus.get(ReportAdShow::class.java).removeObserver(adShowObserver)
            LiveEventBus.get(ReportAdClick::class.java).removeObserver(adClickObserver)
            LiveEventBus.get(ReportAppDuration::class.java).removeObserver(appDurationObserver)
            LiveEventBus.get(ReportEvent::class.java).removeObserver(eventObserver)
        }
    }

    /**
     * The bodies are empty because AspectJ uses only the annotation, and the advice strings refer
     * to these methods by name.
     */
    @Pointcut("@annotation(com.jaldavio.common.ActivityOnCreate)")
    fun activityOnCreate() {
    }

    @Pointcut("@annotation(com.jaldavio.common.ActivityOnDestroy)")
    fun activityOnDestroy() {
    }

    @Pointcut("@annotation(com.jaldavio.common.ApplicationOnCreate)")
    fun applicationOnCreate() {
    }

    companion object {
        const val APP_KEY = "YOUR_REYUN_APP_KEY"
        const val APP_SECRET = "YOUR_REYUN_APP_SECRET"

        private val singleton = AspectSingleton("com.jaldavio.reyun.ReyunAspect") { ReyunAspect() }

        @JvmStatic
        @Throws(NoAspectBoundException::class)
        fun aspectOf(): ReyunAspect = singleton.aspectOf()
    }
}
