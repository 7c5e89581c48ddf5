/*
 * Module logger; RateSettingsImpl and the dialog listener write verbose messages through it.
 */
package com.lorrafen.rate.log

import com.lorrafen.log.BaseLog

internal object RateLog : BaseLog(tag = "RateModule", loggerNamespace = "com.lorrafen.rate")
