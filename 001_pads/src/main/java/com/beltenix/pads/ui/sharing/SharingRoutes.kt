package com.beltenix.pads.ui.sharing

/** Navigation route strings for the sharing screens, and the small builders that
 *  fill in the path arguments. */
object SharingRoutes {
    const val SIGN_IN = "sharing-sign-in"
    const val MENTOR_SPACE = "mentor-space"
    const val MENTEE = "mentee/{id}"
    const val CHAT = "chat/{id}"
    const val PRIVACY = "privacy-centre"
    const val MENTOR_RESOURCES = "mentor-resources"
    const val MENTOR_GUIDE = "mentor-guide/{id}"
    const val SUMMARY = "share-summary"

    /**
     * Each builder must keep its prefix matching the pattern above; the id goes in unescaped, so
     * it should be one path segment.
     */
    fun mentee(id: String) = "mentee/$id"
    fun chat(mentorshipId: String) = "chat/$mentorshipId"
    fun mentorGuide(id: String) = "mentor-guide/$id"
}
