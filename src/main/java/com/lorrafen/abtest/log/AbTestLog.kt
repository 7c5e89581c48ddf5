/*
 * Single logger object for this module, built on BaseLog with fixed arguments.
 */
package com.lorrafen.abtest.log

import com.lorrafen.log.BaseLog

internal object AbTestLog : BaseLog("AbTestModule", "com.lorrafen.abtest")
