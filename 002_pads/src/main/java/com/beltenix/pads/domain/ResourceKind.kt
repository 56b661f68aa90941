package com.beltenix.pads.domain

/** The kind of an attached resource. */
enum class ResourceKind { PDF, AUDIO }
