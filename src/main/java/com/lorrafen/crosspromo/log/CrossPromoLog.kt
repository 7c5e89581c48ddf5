/*
 * Singleton logger extending BaseLog, given the module name and package strings.
 */
package com.lorrafen.crosspromo.log

import com.lorrafen.log.BaseLog

internal object CrossPromoLog : BaseLog("CrossPromoModule", "com.lorrafen.crosspromo")
