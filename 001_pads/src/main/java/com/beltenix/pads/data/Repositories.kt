/*
 * Shared clock, zone and day-key helpers for the data layer.
 */
package com.beltenix.pads.data

import com.beltenix.pads.domain.LocalDays
import java.time.ZoneId

internal fun now() = System.currentTimeMillis()
internal fun zone() = ZoneId.systemDefault().id
internal fun todayKey() = LocalDays.key(LocalDays.today())
