package com.lorrafen.extensions

/**
 * Simple extension to check if String is not null and not empty.
 */
fun CharSequence?.isNotNullOrEmpty() = this?.isNotEmpty() == true
/**
 * Same check as isNotNullOrEmpty: null and empty both give false.
 */
fun CharSequence?.nonEmpty() = this?.isNotEmpty() == true
