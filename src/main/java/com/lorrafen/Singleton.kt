package com.lorrafen

/**
 * Kept at runtime so the mark can be read by reflection; applies only to classes.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Singleton
