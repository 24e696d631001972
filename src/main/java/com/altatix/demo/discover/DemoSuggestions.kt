/*
 * Keeps the chosen demo ideas in suggestions.json of the folder's demo directory and reads them
 * back beside freshly scanned candidates.
 */
package com.altatix.demo.discover

import com.altatix.assistant.JsonFiles
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoSuggestionsResponse
import java.nio.file.Path
import tools.jackson.core.type.TypeReference

/** The demo ideas picked for a folder, kept in its demo folder beside what the source offers now. */
class DemoSuggestions(private val folder: (Path) -> Path) {
    fun kept(root: Path, candidates: DemoCandidatesResponse): DemoSuggestionsResponse {
        val kept = JsonFiles(folder(root)).read(FILE, object : TypeReference<DemoSuggestionsResponse?>() {}) { null }
        // When read falls back to null the options are empty and the note null; stored candidates
        // are always replaced by the ones passed in.
        return DemoSuggestionsResponse(candidates, kept?.options.orEmpty(), kept?.note)
    }

    fun keep(root: Path, candidates: DemoCandidatesResponse, options: List<Map<String, Any?>>, note: String?) {
        JsonFiles(folder(root)).write(FILE, DemoSuggestionsResponse(candidates, options, note))
    }

    private companion object {
        const val FILE = "suggestions.json"
    }
}
