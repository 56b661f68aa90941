package com.beltenix.pads.domain

/** Check-in tag vocabulary. */
val CHECK_IN_TAGS = listOf("Work", "Family", "Relationship", "Move", "Health", "Finances", "Other")

/** Contact roles offered when adding or editing a contact. */
val CONTACT_ROLES = listOf("Friend", "Family", "Mentor", "Advocate", "Other")
