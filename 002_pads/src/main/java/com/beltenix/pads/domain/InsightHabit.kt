/*
 * Holds a habit's id, name and an optional creation day.
 */
package com.beltenix.pads.domain

import java.time.LocalDate

data class InsightHabit(val id: Long, val name: String, val createdDay: LocalDate?)
