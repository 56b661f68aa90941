package com.beltenix.pads.domain

/** A way to reach a contact. Stored by name; unknown names fall back to [WHATSAPP]. */
enum class ContactApp(val label: String) {
    WHATSAPP("WhatsApp"), SIGNAL("Signal"), PHONE("Phone call");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or an unmatched name yields WHATSAPP.
         */
        fun from(name: String?): ContactApp = entries.firstOrNull { it.name == name } ?: WHATSAPP
    }
}
