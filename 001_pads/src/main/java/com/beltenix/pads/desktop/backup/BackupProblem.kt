package com.beltenix.pads.desktop.backup

/** A backup that can't be trusted as a whole. */
class BackupProblem(message: String) : Exception(message)
