package com.beltenix.pads.data.export

/** Task titles read from a pasted list, and how many lines went past the limit. */
data class TaskListParse(val titles: List<String>, val overLimit: Int)
