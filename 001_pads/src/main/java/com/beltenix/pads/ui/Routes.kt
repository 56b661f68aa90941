package com.beltenix.pads.ui

import com.beltenix.pads.domain.LifeArea

/**
 * Navigation routes. Arg-building helpers keep the parameterised paths in one
 * place.
 */
object Routes {
    const val HOME = "home"

    const val TRENDS = "trends"

    // The Plan screen with the tab as an optional query arg.
    const val PLAN = "plan?tab={tab}"

    // Bare entry point to the Plan screen, no args.
    const val PLAN_TAB = "plan"

    const val LIFE = "life"

    /**
     * The {area} placeholder is filled by area() below; keep the segment names in step.
     */
    const val AREA = "area/{area}"

    /**
     * Uses the enum constant's name, so renaming a LifeArea constant changes the route string.
     */
    fun area(a: LifeArea) = "area/${a.name}"

    const val WHAT_MATTERS = "what-matters"

    const val ANCHORS = "anchors"

    const val WORDS = "words"
    const val REVIEWS = "reviews"
    const val REVIEW = "review/{id}"

    fun review(id: Long) = "review/$id"

    const val CATCH_UP = "catch-up/{id}"

    fun catchUp(id: Long) = "catch-up/$id"

    const val PEOPLE = "people"
    const val CONTACT = "contact/{id}"

    fun contact(id: Long) = "contact/$id"

    const val HELP = "help"

    const val TOOLBOX = "toolbox"
    const val GUIDE = "guide/{id}"

    /**
     * The id is inserted unescaped, so it must not contain '/' or '?' to stay one path segment.
     */
    fun guide(id: String) = "guide/$id"
    const val RESOURCE = "resource/{id}"

    fun resource(id: Long) = "resource/$id"

    const val SETTINGS = "settings"
    const val BACKUP = "backup"
    const val RESTORE = "restore"

    const val LINKED_DEVICES = "linked-devices"

    const val DATA = "your-data"
    const val PACK_GUIDE = "pack-guide/{id}"

    fun packGuide(id: Long) = "pack-guide/$id"
}
