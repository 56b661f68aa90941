/*
 * Shows a button that creates a mentoring offer and keeps the caller's offer state in step with
 * the repository. A press runs createOffer under runBusy and stores the returned invite in offer.
 * The button is disabled while busy is true.
 */
package com.beltenix.pads.ui.sharing

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VolunteerActivism
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import com.beltenix.pads.AppContainer
import com.beltenix.pads.data.sharing.SharingRepository
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.components.SecondaryButton

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun OfferAction(
    scope: CoroutineScope,
    actions: AppActions,
    container: AppContainer,
    busy: MutableState<Boolean>,
    offer: MutableState<SharingRepository.Invite?>,
) {
    // Reading status through collectAsState makes this item recompose whenever waitingOffers turns
    // empty or non-empty, which drives the effect below.
    val waiting = container.sharing.status.collectAsState().value.waitingOffers.isNotEmpty()
    // A used offer code leaves the screen once no offer waits any more.
    LaunchedEffect(waiting) { if (!waiting) offer.value = null }
    SecondaryButton(
        "Offer to mentor someone",
        onClick = {
            scope.runBusy(busy, actions) {
                // If createOffer throws, offer keeps its earlier value.
                offer.value = container.sharing.createOffer()
            }
        },
        leading = Icons.Rounded.VolunteerActivism,
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth()
    )
}
