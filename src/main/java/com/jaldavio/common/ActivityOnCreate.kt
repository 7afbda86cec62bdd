/*
 * Function marker kept in class files; AliPayAspect matches it to register payments.
 */
package com.jaldavio.common

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class ActivityOnCreate
