/*
 * Annotation for fields, carrying an optional string value.
 */
package com.renrenex.preferhythm

import kotlin.annotation.AnnotationTarget

@Target(AnnotationTarget.FIELD)
annotation class PrefField(val value: String = "")
