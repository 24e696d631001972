/*
 * Reads the name and description from the header of a skill file the person wrote. It also writes
 * the skill files an agent reads: one made from the guide and, only when the person has skills,
 * one listing each by name, description and path.
 */
package com.altatix.findbugs

import java.nio.file.Files
import java.nio.file.Path

/** A skill the person wrote: the name and description in its SKILL.md header. */
data class OwnSkill(val path: Path, val name: String, val description: String) {
    companion object {
        fun read(file: Path): OwnSkill {
            val text = Files.readString(file)
            require(text.startsWith("---")) { "A skill starts with a header between --- lines." }
            // The header is the text after the leading --- up to the next line that starts with
            // ---; with no closing line, the whole rest of the file counts as header.
            val header = text.removePrefix("---").substringBefore("\n---").lines()
            // A field is the first header line starting with "key:". Its value is what follows the
            // first colon, trimmed and stripped of surrounding double quotes, so an empty or ""
            // value fails like a missing one.
            fun field(key: String) = header.firstOrNull { it.startsWith("$key:") }?.substringAfter(':')?.trim()?.trim('"')?.ifEmpty { null }
            return OwnSkill(file, field("name") ?: throw IllegalArgumentException("The skill's header has no name."),
                field("description") ?: throw IllegalArgumentException("The skill's header has no description."))
        }
    }
}

/** The skill files a hunting agent reads, written under [dir]. */
class FindBugsSkills(private val dir: Path) {
    fun write(command: String): Path = written("find-bugs/SKILL.md",
        "---\nname: find-bugs\ndescription: Hunt for bugs with $command\n---\n" + FindBugsGuide.text(command))

    /** One file naming the person's own skills; null when there are none. */
    fun writeOwn(skills: List<OwnSkill>): Path? = skills.takeIf { it.isNotEmpty() }?.let { own ->
        written("own/SKILL.md", "---\nname: own-skills\ndescription: The person's own skills\n---\n" +
            own.joinToString("\n") { "- ${it.name}: ${it.description} (${it.path})" })
    }

    /**
     * Creates missing parent folders and overwrites any file already at the path.
     */
    private fun written(name: String, text: String): Path =
        dir.resolve(name).also { Files.createDirectories(it.parent); Files.writeString(it, text) }
}
