/*
 * Defines the two badge kinds, PRIVATE and ON_DEVICE, as plain constants.
 */
package com.beltenix.pads.ui.components

enum class BadgeKind { PRIVATE, ON_DEVICE }
