/*
 * Starts an Alipay payment whenever a PayAli event arrives and publishes the outcome as a
 * PayResult event. A method marked with ActivityOnCreate registers payObserver on the event bus
 * once that method has run, and a method marked with ActivityOnDestroy removes it. The observer
 * calls the SDK on a new thread, then passes the result map to mHandler. The handler turns the map
 * into a PayInfo on its own looper thread. The single instance comes from aspectOf.
 */
package com.jaldavio.alipay

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import androidx.lifecycle.Observer
import com.alipay.sdk.app.PayTask
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jaldavio.common.AspectSingleton
import com.jaldavio.common.bean.PayInfo
import com.jaldavio.common.event.PayAli
import com.jaldavio.common.event.PayResult
import org.aspectj.lang.JoinPoint
import org.aspectj.lang.NoAspectBoundException
import org.aspectj.lang.annotation.After
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut

@Aspect
class AliPayAspect {
    /**
     * Bound to the looper of the thread that builds the aspect. Building it on a thread with no
     * looper throws at the !! check.
     */
    private val mHandler: Handler = object :
        Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    // The map is the payV2 result sent by payObserver. A missing "result" or
                    // "resultStatus" key throws at the !! checks below.
                    @Suppress("UNCHECKED_CAST") val result = msg.obj as Map<String, String>

                    val resultInfo: String = result["result"]!!

                    val resultStatus: String = result["resultStatus"]!!
                    // Only "9000" counts as success. Any other status must be numeric text:
                    // "6001", for example, gives code 6001 with the "result" text as errMsg.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //pay success
                        val payInfo = PayInfo(
                            isSucceed = true, code = null,
                            errMsg = null
                        )
                        LiveEventBus.get(PayResult::class.java)
                            .post(PayResult(payInfo))
                    } else {
                        //pay failure
                        val payInfo = PayInfo(
                            isSucceed = false,
                            code = Integer.parseInt(resultStatus), errMsg = resultInfo
                        )
                        LiveEventBus.get(PayResult::class.java)
                            .post(PayResult(payInfo))
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Matches functions marked with ActivityOnCreate; the empty body only names the pointcut.
     */
    @Pointcut("@annotation(com.jaldavio.common.ActivityOnCreate)")
    fun activityOnCreate() {

    }

    /**
     * Matches functions marked with ActivityOnDestroy.
     */
    @Pointcut("@annotation(com.jaldavio.common.ActivityOnDestroy)")
    fun activityOnDestroy() {

    }

    /**
     * Runs on the bus's delivery thread. It moves the payV2 call to a new thread and sends the
     * result back through mHandler under SDK_PAY_FLAG.
     */
    private val payObserver = Observer<PayAli> {
        Thread {
            val aliPay = PayTask(it.activity)
            val payV2 = aliPay.payV2(it.result, true)
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = payV2
            mHandler.sendMessage(msg)
        }.start()
    }

    /**
     * Runs after the annotated method returns. The aspect has one pay observer: a repeated create
     * takes it off before adding it again, so each pay request starts one payment.
     */
    @After("execution(* *(..)) && activityOnCreate()")
    fun onActivityCreate(point: JoinPoint) {
        onActivityDestroy(point)
        LiveEventBus.get(PayAli::class.java).observeForever(payObserver)
    }

    @After("execution(* *(..)) && activityOnDestroy()")
    fun onActivityDestroy(point: JoinPoint) {
        LiveEventBus.get(PayAli::class.java).removeObserver(payObserver)
    }

    companion object {
        const val SDK_PAY_FLAG = 1

        /**
         * Holds the one aspect instance under this class name, built by the lambda.
         */
        private val singleton = AspectSingleton("com.jaldavio.alipay.AliPayAspect") { AliPayAspect() }

        /**
         * Woven advice reaches the aspect through this static method.
         */
        @JvmStatic
        @Throws(NoAspectBoundException::class)
        fun aspectOf(): AliPayAspect = singleton.aspectOf()
    }

}
