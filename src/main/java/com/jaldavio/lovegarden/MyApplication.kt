/*
 * Wraps application startup in an AspectJ join point and hands that join point to ReyunAspect's
 * onApplicationCreate in a finally block. That hook runs after super.onCreate and
 * DeviceID.register, even if either throws.
 */
package com.jaldavio.lovegarden

import android.app.Application
import com.github.gzuliyujiang.oaid.DeviceID
import com.jaldavio.reyun.ReyunAspect
import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.reflect.Factory

class MyApplication : Application() {
    override fun onCreate() {
        val joinPoint = Factory.makeJP(joinPointOnCreate, this, this)
        try {
            super.onCreate()
            DeviceID.register(this)
        } finally {
            ReyunAspect.aspectOf().onApplicationCreate(joinPoint)
        }
    }

    companion object {
        private val factory: Factory = Factory("MyApplication.kt", MyApplication::class.java)
        /**
         * Describes onCreate once for the class; each onCreate call builds its own join point from
         * this static part.
         */
        private val joinPointOnCreate: JoinPoint.StaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCreate", "com.jaldavio.lovegarden.MyApplication", "", "", "", "void"), 8)
    }
}
