package com.beltenix.pads.sync

/**
 * A hybrid logical clock stamp.
 *
 * The counter exists because wall clocks tie and jump: two edits in
 * the same millisecond must still order, and a clock that moved
 * backwards must not stamp a new edit as older than data already seen.
 *
 * The device tag is the final tie-breaker, making the order a total
 * one — every pair of distinct stamps compares to exactly one side,
 * identically on every device that sees them.
 *
 * Encoding sorts as plain text for non-negative millis:
 * `1744890000000-00003-dev`.
 */
data class Hlc(
    val millis: Long,
    val counter: Int,
    val device: String
) : Comparable<Hlc> {
    /**
     * Fields compare in this order, so the device tag only decides between stamps with equal
     * millis and counter.
     */
    override fun compareTo(other: Hlc): Int = compareValuesBy(
        this,
        other,
        Hlc::millis,
        Hlc::counter,
        Hlc::device
    )

    /** The stamp just after this one, tagged with `device`. */
    fun next(device: String = this.device): Hlc = Hlc(millis, counter + 1, device)

    /** `<13 digits millis>-<5 digits counter>-<device>`. */
    fun encode(): String = "%013d-%05d-%s".format(millis, counter, device)

    override fun toString(): String = encode()

    companion object {
        val ZERO = Hlc(0L, 0, "")

        /** @throws IllegalArgumentException when `text` is not a stamp. */
        fun decode(text: String): Hlc {
            // The limit of 3 keeps any dashes after the second one inside the device tag.
            val parts = text.split('-', limit = 3)
            require(parts.size == 3) { "Not a clock stamp" }
            return Hlc(parts[0].toLong(), parts[1].toInt(), parts[2])
        }

        // Blank or unparsable text gives null rather than an exception, because runCatching
        // swallows the parse failure.
        fun decodeOrNull(text: String?): Hlc? =
            text?.takeIf { it.isNotBlank() }?.let { runCatching { decode(it) }.getOrNull() }

        /**
         * The stamp for a local edit made at `editedAt` (epoch millis).
         *
         * Normally just `editedAt` — but when that candidate does not
         * exceed the `known` stamp, the counter climbs past it,
         * keeping the known millis.
         */
        fun forEdit(editedAt: Long, device: String, known: Hlc?): Hlc {
            val stamp = Hlc(editedAt, 0, device)
            // With known (1000, 2), an edit at 1000 or at 900 after a clock step back stamps
            // (1000, 3, device).
            return if (known != null && stamp <= known) Hlc(known.millis, known.counter + 1, device) else stamp
        }
    }
}
