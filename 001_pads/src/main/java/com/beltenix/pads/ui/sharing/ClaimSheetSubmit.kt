/*
 * Sends the typed code to the sharing repository, using claimOffer when offer is true and claim
 * otherwise. A Claimed result goes to onDone as a success message, and every other result becomes
 * a reason in problem. busy is cleared on every exit.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.runtime.MutableState
import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.SharingRepository

/** Submits what was typed: `onDone` gets the message to show, `problem` the reason it did not work. */
internal suspend fun submitClaim(offer: Boolean, container: AppContainer, onDone: (String) -> Unit, code: MutableState<String>, problem: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        // code.value is passed through as typed, with no trimming or checks.
        val result = if (offer) container.sharing.claimOffer(code.value) else container.sharing.claim(code.value)
        // Only Claimed calls onDone. If otherName is blank, the message leaves the name out.
        when (result) {
            is SharingRepository.ClaimResult.Claimed -> onDone(if (result.otherName.isBlank()) "Done. They will confirm it's you." else "Done. ${result.otherName} will confirm it's you.")
            SharingRepository.ClaimResult.NotFound  -> problem.value = "That code isn't right, or it has already been used."
            SharingRepository.ClaimResult.Expired   -> problem.value = "That code has expired. Ask for a new one."
            SharingRepository.ClaimResult.OwnCode   -> problem.value = "That's your own code. Send it to the other person instead."
            SharingRepository.ClaimResult.AlreadyHasMentor -> problem.value = "You already have a mentor. End that mentorship in My People first."
            SharingRepository.ClaimResult.TooManyTries -> problem.value = "Too many tries. Please wait an hour and try again."
        }
    } catch (e: Exception) {
        // Any Exception, including one thrown by onDone, is shown through explain.
        problem.value = e.explain()
    } finally {
        // This runs after success, a listed failure or an exception alike.
        busy.value = false
    }
}
