/*
 * Enum with two values, TASK and WEIGHT, for planner entries.
 */
package com.beltenix.pads.ui.plan

enum class AddType { TASK, WEIGHT }
