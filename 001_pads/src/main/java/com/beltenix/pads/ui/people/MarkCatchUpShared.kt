/*
 * Records the given catch-up as shared, looked up by its id.
 */
package com.beltenix.pads.ui.people

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.CatchUpEntity

internal suspend fun markCatchUpShared(container: AppContainer, e: CatchUpEntity) {
    container.catchUps.markShared(e.id)
}
