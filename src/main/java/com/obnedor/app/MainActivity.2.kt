package com.obnedor.app

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.obnedor.core.model.MediaItem
import com.obnedor.provider.standard.SourceManifest
import com.obnedor.provider.standard.SourceSubscription
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun sourceAppFallbackPosition(fallbackPosition: MutableState<Long?>): Long? =
    fallbackPosition.value

private fun setSourceAppFallbackPosition(fallbackPosition: MutableState<Long?>, value: Long?) {
    fallbackPosition.value = value
}

private fun sourceAppFallbackAttempts(fallbackAttempts: MutableIntState): Int =
    fallbackAttempts.intValue

private fun setSourceAppFallbackAttempts(fallbackAttempts: MutableIntState, value: Int) {
    fallbackAttempts.intValue = value
}

internal fun sourceAppBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setSourceAppBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun sourceAppError(error: MutableState<String?>): String? = error.value

private fun setSourceAppError(error: MutableState<String?>, value: String?) {
    error.value = value
}

internal fun sourceAppReturnFocusId(returnFocusId: MutableState<String?>): String? = returnFocusId.value

internal fun setSourceAppReturnFocusId(returnFocusId: MutableState<String?>, value: String?) {
    returnFocusId.value = value
}

private fun sourceAppCloseSearch(
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    query: MutableState<String>,
    submitted: MutableState<String>,
    reload: MutableIntState,
    searchDialog: MutableState<Boolean>,
    tv: Boolean,
    searchEntryFocus: FocusRequester,
    selected: MutableState<MediaItem?>,
    submit: Boolean,
) {
    if (submit) {
        submitted.value = query.value.trim()
        // Bumping the counter triggers a reload even when the trimmed query is unchanged.
        reload.intValue += 1
    }
    keyboard?.hide()
    focusManager.clearFocus()
    searchDialog.value = false
    scope.launch {
        // Wait for the next frame before handing focus back to the search entry.
        withFrameNanos {}
        if (tv && selected.value == null) searchEntryFocus.requestFocus()
    }
}

private suspend fun sourceAppRefreshSources(
    subscription: SourceSubscription,
    refreshingSources: MutableState<Boolean>,
    pendingManifest: MutableState<SourceManifest?>,
) {
    // Returns early while a refresh is already running, so overlapping calls never start a second
    // request.
    if (refreshingSources.value || !subscription.shouldRefresh()) return
    refreshingSources.value = true
    // The attempt is recorded before the request, so it counts even when refresh throws.
    subscription.markAttempt()
    try {
        // Only a successful refresh replaces the pending manifest; on failure the previous value
        // stays.
        pendingManifest.value = subscription.refresh()
    } catch (exception: Exception) {
        // Coroutine cancellation arrives as this same exception type, so it is rethrown rather
        // than logged as a failed refresh, letting the cancellation reach the caller.
        if (exception is CancellationException) throw exception
        Log.i("ObnedorSources", "Automatic refresh failed; keeping cache")
    } finally {
        // Cleared in finally so a failure or cancellation never leaves the flag stuck and blocking
        // later refreshes.
        refreshingSources.value = false
    }
}

private fun sourceAppAppResumed(appResumed: MutableState<Boolean>): Boolean = appResumed.value

private fun setSourceAppAppResumed(appResumed: MutableState<Boolean>, value: Boolean) {
    appResumed.value = value
}

private fun sourceAppWarmingCatalogue(warmingCatalogue: MutableState<Boolean>): Boolean =
    warmingCatalogue.value

private fun setSourceAppWarmingCatalogue(warmingCatalogue: MutableState<Boolean>, value: Boolean) {
    warmingCatalogue.value = value
}
