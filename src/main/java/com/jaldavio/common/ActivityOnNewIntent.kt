/*
 * Function marker kept in class files but not visible to runtime reflection.
 */
package com.jaldavio.common

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class ActivityOnNewIntent
