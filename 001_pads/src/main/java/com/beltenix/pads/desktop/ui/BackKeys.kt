package com.beltenix.pads.desktop.ui

/**
 * Single dispatcher for back key events on desktop. Screens register a handler here
 * instead of each listening for the key on its own, and [dispatch] gives the most
 * recently added handler the first chance to consume the event.
 */
object BackKeys {
    private val handlers = ArrayList<() -> Boolean>()

    @Synchronized fun push(h: () -> Boolean) { handlers.add(h) }

    /**
     * Lambdas compare by identity, so pass the same instance that was pushed.
     */
    @Synchronized fun remove(h: () -> Boolean) { handlers.remove(h) }

    /**
     * Lets handlers run until one returns true, then stops. Returns true ⇒ the event
     * was consumed; false ⇒ nobody wanted it.
     *
     * Walks [handlers] in reverse registration order, so the most recently registered
     * handler wins.
     */
    fun dispatch(): Boolean {
        // Handlers run outside the lock on a copy, so one may push or remove handlers during
        // dispatch without deadlocking or disturbing this loop.
        val snapshot = synchronized(this) { handlers.toList() }
        for (i in snapshot.indices.reversed()) {
            val h = snapshot[i]
            if (h()) return true
        }
        return false
    }
}
