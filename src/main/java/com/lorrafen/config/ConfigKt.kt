package com.lorrafen.config

private const val CONFIG_REQUEST_TIME_THRESHOLD = 10000L
