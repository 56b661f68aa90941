package com.beltenix.pads.data.sharing

/**
 * A mentorship connection, seen from YOUR point of view: `myRole` is which
 * side of it you're on, and the `other*` fields describe the OTHER side.
 * Pending connections may have no `otherId` yet.
 */
data class Mentorship(
    val id: String,
    val myRole: String,  // YOUR role on this connection, e.g. "mentee"
    val status: String,  // e.g. pending | active | paused
    /** The other side's id — may be null while pending. */
    val otherId: String?,
    val otherName: String,
    val otherEmail: String?,
    /** The other side's public key. */
    val otherPublicKey: String?,
    val inviteExpiresAt: Long?,
    val acceptedAt: Long?,
    /** "invite" by default; "offer" for a mentorship offered by a mentor. */
    val kind: String = "invite",
    /** The other side's signing key — may be missing. */
    val otherSigningKey: String? = null,
) {
    /** They mentor ME. */
    val iAmMentee: Boolean get() = myRole == "mentee"

    /**
     * Open means the connection is still pending, active or paused. Any other status counts as
     * closed, including an unrecognised one. The match is exact and case-sensitive, so "Active" is
     * not open. A paused connection still counts as open here even though it is not active.
     */
    val isOpen: Boolean get() = status in setOf("pending", "active", "paused")

    /** A mentorship offer rather than an invite. */
    val isOffer: Boolean get() = kind == "offer"

    /** True when a PENDING connection with a known other side waits on MY
     * confirmation: offers are confirmed by the mentor, invites by the
     * mentee. */
    val awaitingMyConfirmation: Boolean
        get() = status == "pending" && otherId != null &&
            (if (isOffer) !iAmMentee else iAmMentee)

    /** True when a PENDING connection with a known other side waits on the
     * OTHER side's confirmation. */
    val awaitingTheirConfirmation: Boolean
        get() = status == "pending" && otherId != null &&
            (if (isOffer) iAmMentee else !iAmMentee)

    /** My own pending offer that no mentee has taken up yet. */
    val isWaitingOffer: Boolean get() = isOffer && !iAmMentee &&
        status == "pending" && otherId == null
}
