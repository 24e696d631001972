/*
 * Injects a bundle, serialized to JSON, into an HTML viewer by filling the empty script element
 * that fits detects.
 */
package com.altatix.presentation

import com.altatix.client.Json
import com.altatix.client.response.PresentationBundle

/** Puts a change's bundle into the viewer page, which draws it: one self-contained HTML file. */
object PresentationPage {
    private const val SLOT = "<script id=\"bundle\" type=\"application/json\"></script>"

    /** Whether [html] is a viewer with a slot for the bundle. */
    fun fits(html: String): Boolean = html.contains(SLOT)

    fun render(html: String, bundle: PresentationBundle): String {
        // "</" would end the script element early; "<\/" reads the same in JSON.
        val json = Json.write(bundle).replace("</", "<\\/")
        // Every occurrence of the empty slot is filled, and a page without one comes back
        // unchanged.
        return html.replace(SLOT, SLOT.replace("></script>", ">$json</script>"))
    }
}
