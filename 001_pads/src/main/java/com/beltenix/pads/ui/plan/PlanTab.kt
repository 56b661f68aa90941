package com.beltenix.pads.ui.plan

// The planner's three tabs; label is the text shown for each.
enum class PlanTab(val label: String) { TASKS("Tasks"), WEIGHTS("On my mind"), UPCOMING("Upcoming") }
