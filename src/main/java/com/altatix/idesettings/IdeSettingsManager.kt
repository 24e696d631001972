/*
 * Imports keymaps from an exported IDE settings archive and keeps them as one JSON file under the
 * data folder. keymapsIn reads every keymap XML in the zip and the active keymap name from
 * options/keymap.xml, if present. It merges the result with what was kept before and saves it, and
 * keymaps returns what was last saved. Bad archives, unreadable XML and archives without keymaps
 * are refused with 422 through IdeSettingsException.
 */
package com.altatix.idesettings

import com.altatix.assistant.JsonFiles
import com.altatix.client.response.KeymapResponse
import com.altatix.client.response.KeymapsResponse
import com.altatix.client.response.ShortcutResponse
import java.nio.file.Path
import java.util.zip.ZipException
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element
import tools.jackson.core.type.TypeReference

/**
 * Keymaps imported from a JetBrains IDE's exported settings.zip (the XML files of its keymaps folder and the
 * active keymap named in options/keymap.xml), kept under the data folder.
 */
class IdeSettingsManager(data: Path) {
    /**
     * All keymap data lives in a single file in the "ide" subfolder.
     */
    private val store = JsonFiles(data.resolve("ide"))

    suspend fun keymaps(): KeymapsResponse = withContext(Dispatchers.IO) {
        // Before any import, the answer is no active keymap and an empty list.
        store.read(FILE, object : TypeReference<KeymapsResponse>() {}) { KeymapsResponse(null, emptyList()) }
    }

    /** Reads the keymaps in [archive] (uploaded as [name]) and keeps them beside the ones imported before. */
    suspend fun keymapsIn(archive: Path, name: String): KeymapsResponse = withContext(Dispatchers.IO) {
        // The zip is closed before the results are used; the file was already read in full inside
        // use.
        val (active, found) = try {
            ZipFile(archive.toFile()).use { zip ->
                val entries = zip.entries().toList()
                // Matches XML files sitting directly in a folder named keymaps at any depth.
                // keymaps/Mine.xml and settings/keymaps/Mine.xml match, while keymaps/sub/Mine.xml
                // does not.
                val keymaps = entries.filter { !it.isDirectory && Regex("(^|/)keymaps/[^/]+\\.xml$").containsMatchIn(it.name) }
                    .map { entry -> zip.getInputStream(entry).use { keymap(xml(it.readAllBytes(), entry.name, name)) } }
                // Takes the first entry whose path ends in options/keymap.xml; the archive may
                // have none.
                val options = entries.firstOrNull { it.name.endsWith("options/keymap.xml") }
                    ?.let { entry -> zip.getInputStream(entry).use { xml(it.readAllBytes(), entry.name, name) } }
                // Reads the name attribute of the first active_keymap element; this is null when
                // there is no such element.
                val active = options?.getElementsByTagName("active_keymap")?.item(0)?.let { (it as Element).getAttribute("name") }
                active to keymaps
            }
        } catch (e: ZipException) {
            // Only a ZipException is turned into this refusal. An XML refusal thrown by xml passes
            // through unchanged.
            throw IdeSettingsException(422, "$name is not a zip archive.")
        }
        // Refuses the archive before anything is saved, so the kept keymaps stay as they were.
        if (found.isEmpty()) throw IdeSettingsException(422, "$name holds no keymaps; export the IDE's settings with its keymaps.")
        // A newly imported keymap replaces a kept one of the same name. Kept [A, B] plus imported
        // [B, C] gives [A, B, C], with the new B.
        val before = keymaps().keymaps.filter { kept -> found.none { it.name == kept.name } }
        // Without an active keymap named in the archive, the first keymap found becomes active.
        val result = KeymapsResponse(active ?: found.first().name, before + found)
        store.write(FILE, result)
        result
    }

    private fun xml(bytes: ByteArray, entry: String, archive: String): Element = try {
        // This parser feature makes any document containing a DOCTYPE declaration fail to parse,
        // which is then reported as the 422 below.
        DocumentBuilderFactory.newInstance().apply { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            .newDocumentBuilder().parse(bytes.inputStream()).documentElement
    } catch (e: Exception) {
        // Any parse failure is reported with the entry name and the archive's uploaded name.
        throw IdeSettingsException(422, "$entry in $archive is not readable XML.")
    }

    private fun keymap(root: Element): KeymapResponse {
        // getElementsByTagName finds action elements at any depth under the root.
        val actions = root.getElementsByTagName("action")
        val shortcuts = (0 until actions.length).map { actions.item(it) as Element }.map { action ->
            val keys = action.getElementsByTagName("keyboard-shortcut")
            // getAttribute returns "" for a missing attribute, which the blank filter drops. A
            // first keystroke "control K" with second "control C" gives "control K, control C",
            // and a lone first keystroke stays as it is.
            ShortcutResponse(action.getAttribute("id"), (0 until keys.length).map { keys.item(it) as Element }.map { k ->
                listOf(k.getAttribute("first-keystroke"), k.getAttribute("second-keystroke")).filter { it.isNotBlank() }.joinToString(", ")
            })
        }
        // A blank or missing parent attribute becomes null.
        return KeymapResponse(root.getAttribute("name"), root.getAttribute("parent").ifBlank { null }, shortcuts)
    }

    private companion object {
        /**
         * The name of the single JSON file under the ide folder.
         */
        const val FILE = "keymaps.json"
    }
}
