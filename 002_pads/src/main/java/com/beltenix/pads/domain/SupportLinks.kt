package com.beltenix.pads.domain

import java.net.URLEncoder

/**
 * Pure helpers that build the links and URIs used to contact a support person.
 * Kept free of Android types so the formatting is unit-testable on the JVM.
 */
object SupportLinks {

    /** Suggested opening messages. */
    val MESSAGES = listOf(
        "Could you call me?",
        "I need to talk.",
        "I'm struggling and would appreciate some support.",
        "I'd like help thinking something through.",
    )

    /**
     * Strip a number down to digits, with a leading `+` preserved when present.
     * A leading "00" is treated as an international prefix and becomes `+`.
     */
    fun normaliseNumber(raw: String): String {
        val trimmed = raw.trim()
        // "00" counts as an international prefix, so " 0044 20 7946" becomes "+442079".
        val hasPlus = trimmed.startsWith("+") || trimmed.startsWith("00")
        // Spaces, dashes, brackets and any other non-digits are dropped. A "+" anywhere other than
        // the start is lost.
        val digits = trimmed.filter(Char::isDigit).let {
            if (trimmed.startsWith("00")) it.removePrefix("00") else it
        }
        return if (hasPlus) "+$digits" else digits
    }

    /**
     * Plausibility check for an E.164-shaped number (+ then 8–15 digits, no leading zero
     * after the +).
     */
    fun isValidE164(raw: String): Boolean =
        Regex("""^\+[1-9]\d{7,14}$""").matches(normaliseNumber(raw))

    /** URL-encode a message body for inclusion in a URI. */
    fun encode(text: String): String =
        URLEncoder.encode(text, Charsets.UTF_8.name())
            // URLEncoder uses form encoding, which turns spaces into '+'; %20 keeps
            // them as spaces.
            .replace("+", "%20")

    /** `https://wa.me/<digits>`, with `?text=<message>` when the message isn't blank. */
    fun whatsAppUrl(e164: String, message: String): String {
        // The wa.me path takes the number without its "+".
        val number = normaliseNumber(e164).removePrefix("+")
        // A blank message gives a bare link with no empty text parameter.
        return if (message.isBlank()) {
            "https://wa.me/$number"
        } else {
            "https://wa.me/$number?text=${encode(message)}"
        }
    }

    /**
     * What a Signal value resolves to, or null if it can't be resolved.
     *
     * A `https://signal.me/` or `sgnl://` link is returned as given; otherwise a valid
     * number becomes `https://signal.me/#p/<+number>`.
     */
    fun signalUrl(value: String): String? {
        val v = value.trim()
        // Existing Signal links pass through unchanged. The prefix match ignores case.
        if (v.startsWith("https://signal.me/", ignoreCase = true) ||
            v.startsWith("sgnl://", ignoreCase = true)) return v
        // A number with no "+" or "00" fails the check, so it yields null.
        return if (isValidE164(v)) "https://signal.me/#p/${normaliseNumber(v)}" else null
    }

    /** `tel:<number>` URI. */
    fun telUri(number: String): String = "tel:${normaliseNumber(number)}"
}
