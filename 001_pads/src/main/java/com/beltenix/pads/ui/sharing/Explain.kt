package com.beltenix.pads.ui.sharing

import com.beltenix.pads.data.sharing.SharingApi

/**
 * What to tell the person when a sharing call fails: the message of the failures PADS words for
 * them (offline, signed out, the server's refusal, a rule of the sharing client), else a general
 * line.
 */
fun explain(e: Throwable): String = when (e) {
    is SharingApi.OfflineException, is SharingApi.SignedOutException,
    is SharingApi.ApiException, is IllegalStateException -> e.message
    else -> null
} ?: "Something went wrong. Please try again."

/** [explain] for the error at hand; its own JVM name, as both forms take one Throwable there. */
@JvmName("explainThis")
fun Throwable.explain(): String = explain(this)
