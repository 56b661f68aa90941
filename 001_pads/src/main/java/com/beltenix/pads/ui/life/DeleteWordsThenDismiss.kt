package com.beltenix.pads.ui.life

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.db.WordsEntity

/** Deletes the given words entry, then dismisses the sheet and shows a toast. */
suspend fun deleteWordsThenDismiss(
    container: AppContainer,
    existing: WordsEntity,
    onDismiss: () -> Unit,
    toast: (String) -> Unit,
) {
    // If this throws, the sheet stays open and no toast is shown.
    container.tools.deleteWords(existing)
    onDismiss()
    toast("Deleted")
}
