package com.lorrafen

/**
 * Marks the types and methods that make up the public surface of the SDK.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class PublicApi
