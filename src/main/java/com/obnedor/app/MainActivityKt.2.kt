package com.obnedor.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obnedor.core.model.MediaItem
import com.obnedor.provider.standard.BrowsePreferences
import com.obnedor.provider.standard.LibraryEntry
import com.obnedor.provider.standard.UnifiedProvider
import com.obnedor.provider.standard.ViewingLibrary

private fun toggleLibraryEntry(
    library: ViewingLibrary,
    provider: UnifiedProvider,
    selected: MutableState<MediaItem?>,
    libraryRevision: MutableIntState,
) {
    // Requires a selected item; a null selection throws here.
    library.toggle(LibraryEntry(selected.value!!, provider.snapshot(selected.value!!.id)))
    // The library is not observable state, so this bump is what makes labels that read the
    // revision recompose after a toggle.
    libraryRevision.intValue += 1
}

@Composable
private fun FavoriteButtonText(
    library: ViewingLibrary,
    libraryRevision: MutableIntState,
    selected: MutableState<MediaItem?>,
) {
    // Reading the revision makes this label recompose when the library changes.
    libraryRevision.intValue
    Text(if (library.favorite(selected.value!!.id)) "取消收藏" else "收藏")
}

private fun selectBrowseSection(
    value: String,
    browsePreferences: BrowsePreferences,
    section: MutableState<String>,
    browseFilters: MutableState<BrowseFilters>,
    submitted: MutableState<String>,
    query: MutableState<String>,
) {
    section.value = value
    browseFilters.value = browsePreferences.load(value)
    submitted.value = browsePreferences.query(value)
    // The editable query starts equal to the section's saved submitted query.
    query.value = submitted.value
}

@Composable
private fun SectionButtonText(
    value: String,
    section: MutableState<String>,
    cachedCounts: MutableState<Map<String, Int>>,
) {
    // Sections without a cached count show 0.
    Text("${if (section.value == value) "✓ " else ""}$value (${cachedCounts.value[value] ?: 0})")
}

@Composable
private fun SourceButtonText(
    provider: UnifiedProvider,
    selected: MutableState<MediaItem?>,
    sourceId: MutableState<String>,
) {
    val sources = provider.sourceChoices(selected.value!!.id)
    // An id missing from the choices, including an empty list, shows the automatic label.
    val sourceName = sources.firstOrNull { it.id == sourceId.value }?.name ?: "自动 · 清晰度优先"
    Text("节目源：$sourceName")
}
