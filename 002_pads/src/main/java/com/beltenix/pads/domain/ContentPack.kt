package com.beltenix.pads.domain

/** A bundle of guides together with its metadata. */
data class ContentPack(
    val id: String,
    val title: String,
    val author: String,
    val description: String,
    val version: Int,
    val audience: String,
    val guides: List<PackGuide>,
)
