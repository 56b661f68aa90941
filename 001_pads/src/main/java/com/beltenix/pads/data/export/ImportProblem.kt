package com.beltenix.pads.data.export

/** Thrown with a message when a backup can't be imported. */
class ImportProblem(message: String) : Exception(message)
