/*
 * Function marker kept in class files but not visible to runtime reflection.
 */
package com.jaldavio.common

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class ApplicationOnCreate
