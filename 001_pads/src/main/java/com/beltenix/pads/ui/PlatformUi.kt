package com.beltenix.pads.ui

import com.beltenix.pads.data.db.ContactEntity
import com.beltenix.pads.domain.ContactApp

/**
 * Shared screens reach this only through LocalPlatformUi, so each platform shell must implement
 * every member.
 */
interface PlatformUi {
    /**
     * Unlike sharing and opening, copying reports no success value.
     */
    fun copyText(label: String, text: String)

    /** Shares the text; returns whether it could be shared. */
    fun shareText(text: String): Boolean

    /** Opens the URL; returns whether it could be launched. */
    fun openUrl(url: String): Boolean

    /**
     * Hands off to the person's messaging app with the message prefilled.
     * Returns whether an app was launched.
     */
    fun handOff(
        contact: ContactEntity,
        app: ContactApp,
        message: String,
    ): Boolean

    fun clearSharingNotification()

    val deviceWord: String
}
