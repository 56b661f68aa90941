package com.beltenix.pads.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.beltenix.pads.AppContainer
import com.beltenix.pads.DesktopApp

/**
 * Read back by every ViewModel factory. Provided once at the composition root via
 * `CompositionLocalProvider(LocalAppContainer provides ...)`.
 */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> { error("AppContainer is not provided") }

/**
 * The desktop app (PIN vault, lock, delete everything) for the screens that need more than the
 * open container. Provided at the window root beside [LocalAppContainer].
 */
val LocalDesktopApp = staticCompositionLocalOf<DesktopApp> { error("DesktopApp is not provided") }

/** Shorthand for the common ViewModel-factory reach-back into the DI container. */
@Composable
fun appContainer(): AppContainer = LocalAppContainer.current

/**
 * The ViewModel entry point every app screen uses: builds a factory that hands the
 * [AppContainer] from [LocalAppContainer] to [create].
 *
 * `noinline create`: it is passed straight through to `viewModelFactory`'s DSL rather
 * than called inline.
 */
@Composable
inline fun <reified VM : ViewModel> padsViewModel(
    key: String? = null,
    noinline create: (AppContainer) -> VM
): VM {
    // Read now, during composition, because the initializer runs later where composition locals
    // cannot be read.
    val container = appContainer()
    // A new factory is built on every recomposition. viewModel only uses it when no instance
    // exists yet for this type and key, so the existing ViewModel survives.
    val factory = viewModelFactory { initializer { create(container) } }
    // key keeps separate instances of the same type within one owner.
    return viewModel(key = key, factory = factory)
}
