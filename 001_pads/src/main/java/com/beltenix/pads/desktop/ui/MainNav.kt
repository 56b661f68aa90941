/*
 * Defines the vault's tab rail and the shell around every screen. The tabs list names, for each
 * tab, the route patterns it owns; the rail highlights the tab whose list holds the current back
 * stack entry's route. MainNav builds one AppActions object over the nav controller, the snackbar
 * state and two pieces of state (the quick add type and the talk request), and every destination
 * gets that same object. While shown, the shell takes the back keys and follows any route the app
 * parked, clearing it once followed.
 */
package com.beltenix.pads.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Handyman
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Spa
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.beltenix.pads.AppContainer
import com.beltenix.pads.DesktopApp
import com.beltenix.pads.ui.AppActions
import com.beltenix.pads.ui.LocalSupportRequest
import com.beltenix.pads.ui.Routes
import com.beltenix.pads.ui.SupportRequest
import com.beltenix.pads.ui.plan.AddType
import com.beltenix.pads.ui.sharing.SharingRoutes
import com.beltenix.pads.ui.theme.PadsTheme
import com.beltenix.pads.ui.theme.Space
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** The tab rail, top to bottom; each tab owns the routes under it, for the selection. */
internal val tabs: List<Tab> = listOf(
    Tab(Routes.HOME, "Home", Icons.Rounded.Home, listOf(Routes.HOME)),
    Tab(Routes.PLAN_TAB, "Plan", Icons.Rounded.Checklist, listOf(Routes.PLAN)),
    Tab(
        Routes.LIFE, "Life", Icons.Rounded.Spa,
        listOf(Routes.LIFE, Routes.AREA, Routes.WHAT_MATTERS, Routes.ANCHORS, Routes.WORDS, Routes.REVIEWS, Routes.REVIEW),
    ),
    Tab(Routes.TRENDS, "Trends", Icons.Rounded.Insights, listOf(Routes.TRENDS)),
    Tab(
        Routes.PEOPLE, "People", Icons.Rounded.People,
        listOf(
            Routes.PEOPLE, Routes.CONTACT, Routes.CATCH_UP, Routes.HELP,
            SharingRoutes.SIGN_IN, SharingRoutes.MENTOR_SPACE, SharingRoutes.MENTEE, SharingRoutes.CHAT,
            SharingRoutes.MENTOR_RESOURCES, SharingRoutes.MENTOR_GUIDE, SharingRoutes.SUMMARY,
        ),
    ),
    Tab(Routes.TOOLBOX, "Toolbox", Icons.Rounded.Handyman, listOf(Routes.TOOLBOX, Routes.GUIDE, Routes.RESOURCE, Routes.PACK_GUIDE)),
    Tab(
        Routes.SETTINGS, "Settings", Icons.Rounded.Settings,
        listOf(Routes.SETTINGS, Routes.BACKUP, Routes.RESTORE, Routes.LINKED_DEVICES, Routes.DATA, SharingRoutes.PRIVACY),
    ),
)

/**
 * The open vault's shell: the tab rail, every route, toasts, quick add and the talk flow. The
 * back keys go to it while it shows, and a route parked before unlocking is shown first.
 */
@Composable
internal fun MainNav(app: DesktopApp, container: AppContainer, onBackHandler: (() -> Unit) -> Unit) {
    // The controller keys the actions, the back-handler effect and the pending-route collector, so
    // all three are rebuilt together if it ever changes.
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    // Shared by every screen through actions.toast; showSnackbar suspends while a message shows,
    // so toasts queue one after another.
    val snackbar = remember { SnackbarHostState() }
    // Non-null while the quick add sheet is open; actions.add picks the type and dismissing resets
    // it to null.
    val adding = remember { mutableStateOf<AddType?>(null) }
    // Reaches the help screen through LocalSupportRequest; talk sets it before navigating, so the
    // screen finds it on arrival.
    val support = remember { mutableStateOf<SupportRequest?>(null) }
    // launchSingleTop stops a second navigate to the route already on top from stacking a
    // duplicate copy.
    val actions = remember(nav) {
        AppActions(
            navigate = { nav.navigate(it) { launchSingleTop = true } },
            back = { nav.back() },
            talk = { contactId, messageIndex ->
                support.value = SupportRequest(contactId, messageIndex)
                nav.navigate(Routes.HELP) { launchSingleTop = true }
            },
            add = { adding.value = it },
            toast = { scope.launch { snackbar.showSnackbar(it) } },
        )
    }
    // On leaving, the handler is replaced with EmptyBackHandler, so the back keys no longer reach
    // a controller that is gone.
    DisposableEffect(nav) {
        onBackHandler { nav.back() }
        onDispose { onBackHandler(EmptyBackHandler) }
    }
    LaunchedEffect(nav) {
        // filterNotNull skips the cleared state, and resetting to null after navigating means each
        // parked route is followed once.
        app.pendingRoute.filterNotNull().collect {
            nav.navigate(it)
            app.pendingRoute.value = null
        }
    }
    // Read as state so the rail's selection follows every navigation, back presses included.
    val entry by nav.currentBackStackEntryAsState()
    // Matches route patterns, not filled-in routes: on Routes.REVIEW the Life tab lights up.
    // Before the first entry exists this is null and no tab is selected.
    val current = tabs.firstOrNull { entry?.destination?.route in it.owns }

    CompositionLocalProvider(LocalSupportRequest provides support) {
        Row(Modifier.fillMaxSize()) {
            NavigationRail(containerColor = PadsTheme.colors.surfaceRaised) {
                tabs.forEach { tab ->
                    NavigationRailItem(
                        selected = tab == current,
                        onClick = {
                            nav.navigate(tab.route) {
                                // Pops down to Home, which stays, and saves the stack being left,
                                // so a later tap on that tab can restore it.
                                popUpTo(Routes.HOME) { saveState = true }
                                // With Home always at the bottom, tapping Home reuses that entry
                                // instead of adding a second one.
                                launchSingleTop = true
                                // Home's own saved stack is what its links pushed; Home always shows Home.
                                restoreState = tab.route != Routes.HOME
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
            // weight gives the content all the width the rail leaves.
            Box(Modifier.weight(1f).fillMaxSize()) {
                // A fresh destination object is built each time its entry composes, always over
                // the same shared actions.
                NavHost(nav, startDestination = Routes.HOME) {
                    composable(Routes.HOME) { HomeDestination(actions)(this, it) }
                    composable(Routes.TRENDS) { TrendsDestination(actions)(this, it) }
                    // The plan route's tab argument is optional and null by default, so Plan can
                    // be opened with or without one.
                    composable(
                        Routes.PLAN,
                        listOf(navArgument("tab") { type = NavType.StringType; nullable = true; defaultValue = null }),
                    ) { PlanDestination(actions)(this, it) }
                    composable(Routes.LIFE) { LifeDestination(actions)(this, it) }
                    composable(Routes.AREA) { AreaDestination(actions)(this, it) }
                    composable(Routes.WHAT_MATTERS) { WhatMattersDestination(actions)(this, it) }
                    composable(Routes.ANCHORS) { AnchorsDestination(actions)(this, it) }
                    composable(Routes.WORDS) { WordsDestination(actions)(this, it) }
                    composable(Routes.REVIEWS) { ReviewsDestination(actions)(this, it) }
                    // longId types the id argument as Long; the review, contact, catch-up,
                    // resource and pack guide routes all use it.
                    composable(Routes.REVIEW, longId) { ReviewDestination(actions)(this, it) }
                    composable(Routes.PEOPLE) { PeopleDestination(actions)(this, it) }
                    composable(Routes.CONTACT, longId) { ContactEditDestination(actions)(this, it) }
                    composable(Routes.CATCH_UP, longId) { CatchUpDestination(actions)(this, it) }
                    composable(Routes.HELP) { HelpDestination(actions)(this, it) }
                    composable(Routes.TOOLBOX) { ToolboxDestination(actions)(this, it) }
                    composable(Routes.GUIDE) { GuideDestination(actions)(this, it) }
                    composable(Routes.RESOURCE, longId) { ResourceDestination(actions)(this, it) }
                    composable(Routes.PACK_GUIDE, longId) { PackGuideDestination(actions)(this, it) }
                    composable(Routes.SETTINGS) { SettingsDestination(actions)(this, it) }
                    composable(Routes.BACKUP) { BackupDestination(actions)(this, it) }
                    composable(Routes.RESTORE) { RestoreDestination(actions)(this, it) }
                    composable(Routes.LINKED_DEVICES) { LinkedDevicesDestination(actions)(this, it) }
                    composable(Routes.DATA) { DataDestination(actions)(this, it) }
                    composable(SharingRoutes.SIGN_IN) { SharingSignInDestination(actions)(this, it) }
                    composable(SharingRoutes.MENTOR_SPACE) { MentorSpaceDestination(actions)(this, it) }
                    composable(SharingRoutes.MENTEE) { MenteeDestination(actions)(this, it) }
                    composable(SharingRoutes.CHAT) { ChatDestination(actions)(this, it) }
                    composable(SharingRoutes.PRIVACY) { PrivacyCentreDestination(actions)(this, it) }
                    composable(SharingRoutes.MENTOR_RESOURCES) { MentorResourcesDestination(actions)(this, it) }
                    composable(SharingRoutes.MENTOR_GUIDE) { MentorGuideDestination(actions)(this, it) }
                    composable(SharingRoutes.SUMMARY) { SummaryDestination(actions)(this, it) }
                }
                // Aligned inside the content box, so toasts sit at its bottom centre and never
                // cover the rail.
                SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(Space.s4))
            }
        }
        // Composed after the Row and only while a type is set; its toasts go through the shared
        // snackbar.
        adding.value?.let { type ->
            QuickAddSheet(type, container, onDismiss = { adding.value = null }, toast = actions.toast)
        }
    }
}

/** Ids that are numbers arrive as Long, for getLong. */
private val longId = listOf(navArgument("id") { type = NavType.LongType })

/** Back within the open vault; the first screen has nothing behind it and stays. */
private fun NavHostController.back() {
    // Checking for an earlier entry keeps the start screen from being popped, which would leave
    // the host with nothing to show.
    if (previousBackStackEntry != null) popBackStack()
}
