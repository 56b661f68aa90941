package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.Mentorship

/**
 * onSent runs only if sendRequest returns; busy is reset only on failure, so success leaves it
 * set. A failure's reason goes to [problem], which the sheet shows.
 */
internal suspend fun sendMentorRequest(container: AppContainer, mentorship: Mentorship, onSent: () -> Unit, text: MutableState<String>, busy: MutableState<Boolean>, problem: MutableState<String?>) {
    try {
        container.sharing.sendRequest(mentorship, text.value)
        onSent()
    } catch (e: Exception) {
        // Re-enable the form so the request can be retried, and say why it failed
        busy.value = false
        problem.value = explain(e)
    }
}
