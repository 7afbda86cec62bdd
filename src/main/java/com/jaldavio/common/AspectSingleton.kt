package com.jaldavio.common

import org.aspectj.lang.NoAspectBoundException

/**
 * The one instance of an aspect, made when its class is first used, as WeChatAspect's woven
 * companion holds it: aspectOf() gives it, or throws NoAspectBoundException with what failed.
 */
class AspectSingleton<T : Any>(private val aspectName: String, create: () -> T) {
    private var initFailureCause: Throwable? = null

    private val perSingletonInstance: T? = try {
        create()
    } catch (b: Throwable) {
        initFailureCause = b
        null
    }

    @Throws(NoAspectBoundException::class)
    fun aspectOf(): T = perSingletonInstance ?: throw NoAspectBoundException(aspectName, initFailureCause)
}
