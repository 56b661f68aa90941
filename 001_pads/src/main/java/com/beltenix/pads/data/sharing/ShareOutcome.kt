package com.beltenix.pads.data.sharing

/** What came of a push. */
enum class ShareOutcome { SHARED, SAVED_FOR_LATER, UPDATED }
