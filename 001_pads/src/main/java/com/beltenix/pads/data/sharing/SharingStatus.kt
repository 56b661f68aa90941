package com.beltenix.pads.data.sharing

/**
 * The merged state of sharing, as the UI consumes it.
 *
 * - [mentorships] holds every known link; [myMentor], [mentees] and
 *   [waitingOffers] are views over it.
 * - [keyChanged]: mentorship ids whose other side's key changed.
 */
data class SharingStatus(
    val enabled: Boolean,
    val email: String? = null,
    val userId: String? = null,
    val mentorships: List<Mentorship> = emptyList(),
    val loading: Boolean = false,
    val problem: String? = null,
    val keyChanged: Set<String> = emptySet(),
    /** This device's safety code. */
    val mySafetyCode: String? = null,
) {
    /**
     * Signed-in status depends on email alone; a userId without an email still counts as signed
     * out.
     */
    val signedIn: Boolean get() = email != null

    /** The one person I'm a mentee of (open). Null if none. */
    val myMentor: Mentorship? get() = mentorships.firstOrNull { it.iAmMentee && it.isOpen }

    /** People I mentor (open), excluding waiting offers. */
    val mentees: List<Mentorship>
        get() = mentorships.filter { !it.iAmMentee && it.isOpen && !it.isWaitingOffer }

    /** Mentorship offers still waiting to be accepted. */
    val waitingOffers: List<Mentorship> get() = mentorships.filter { it.isWaitingOffer }

    /**
     * Only open, non-waiting mentees count, so a pending offer alone leaves this false.
     */
    val mentorsAnyone: Boolean get() = mentees.isNotEmpty()
}
