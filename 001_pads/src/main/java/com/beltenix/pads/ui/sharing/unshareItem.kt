/*
 * Stops sharing an item, toasts whether removal happened now or is deferred, then dismisses.
 */
package com.beltenix.pads.ui.sharing

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.ShareEntity

internal suspend fun unshareItem(container: AppContainer, share: ShareEntity, toast: (String) -> Unit, name: String, onDismiss: () -> Unit) {
    val gone = container.sharing.unshare(share)
    toast(
        if (gone) "Stopped sharing. $name may remember what they already saw."
        else "You're offline. Sharing stops as soon as PADS can connect; until then $name can see the last copy."
    )
    // Runs after the toast in both cases, but not if unshare throws.
    return onDismiss()
}
