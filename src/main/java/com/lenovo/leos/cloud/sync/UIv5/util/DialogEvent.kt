/*
 * A runtime-visible annotation for fields and functions, carrying anchor and func strings that
 * default to empty.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class DialogEvent(val anchor: String = "", val func: String = "")
