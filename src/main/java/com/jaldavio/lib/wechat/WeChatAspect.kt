/*
 * Ties the WeChat manager to activity lifecycle through AspectJ. After any method annotated
 * ActivityOnCreate finishes, whether it returns or throws, the executing Activity initializes the
 * shared manager. After any ActivityOnDestroy method, the manager's event observers are removed.
 * The companion builds one aspect instance when it loads and hands it out through aspectOf and
 * hasAspect, keeping any construction error to report later.
 */
package com.jaldavio.lib.wechat

import android.app.Activity
import android.util.Log

import org.aspectj.lang.JoinPoint
import org.aspectj.lang.NoAspectBoundException
import org.aspectj.lang.annotation.After
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut

/**
 * 微信注册
 * 在带有 ActivityOnCreate 注解的方法执行后初始化微信，
 * 在带有 ActivityOnDestroy 注解的方法执行后销毁。
 */
@Aspect
class WeChatAspect {
    val TAG: String = WeChatAspect::class.java.simpleName

    @After("execution(* *(..)) && activityOnCreate()")
    fun wechatOnCreate(point: JoinPoint) {
        val ob = point.getThis()
        // getThis is null for static methods and can be a non-Activity, so init runs only when the
        // receiver is an Activity.
        if (ob is Activity) {
            WeChatManager.get().init(ob)
        } else {
            Log.e(TAG, "aspect on error function")
        }
    }

    @After("execution(* *(..)) && activityOnDestroy()")
    fun wechatOnDestroy(point: JoinPoint) {
        // Runs whatever the receiver is, since destroy needs no Activity.
        WeChatManager.get().destroy()
    }

    @Pointcut("@annotation(com.jaldavio.common.ActivityOnCreate)")
    fun activityOnCreate() {

    }

    @Pointcut("@annotation(com.jaldavio.common.ActivityOnDestroy)")
    fun activityOnDestroy() {

    }


    companion object {
        private var initFailureCause: Throwable? = null

        @JvmField
        var perSingletonInstance: WeChatAspect? = null

        init {
            try {
                postClinit()
            } catch (b: Throwable) {
                initFailureCause = b
            }
        }

        private fun postClinit() {
            perSingletonInstance = WeChatAspect()
        }


        @JvmStatic
        @Throws(NoAspectBoundException::class)
        fun aspectOf(): WeChatAspect {
            // If construction failed, the stored cause travels with the exception.
            return perSingletonInstance ?: throw NoAspectBoundException("com.jaldavio.lib.wechat.WeChatAspect", initFailureCause)
        }


        @JvmStatic
        fun hasAspect(): Boolean {
            return perSingletonInstance !=null
        }


    }


}
