/*
 * Stores git file changes per repository folder as one JSON map in a disk cache space, from sha to
 * its changes. load picks the requested shas out of that map; save merges new changes into it. An
 * entry that cannot be read counts as empty.
 */
package com.altatix.dashboard.store

import com.altatix.cache.DiskCache
import com.altatix.cache.DiskSpace
import com.altatix.client.Json
import com.altatix.git.GitCommitStore
import com.altatix.git.GitFileChange
import java.nio.file.Path
import tools.jackson.core.type.TypeReference

/** Commit changes kept in the disk cache, one entry per repository folder. */
class DiskCommitStore(private val space: DiskSpace) : GitCommitStore {

    override fun load(folder: Path, shas: Collection<String>): Map<String, List<GitFileChange>> {
        val kept = read(folder)
        return shas.mapNotNull { sha -> kept[sha]?.let { sha to it } }.toMap()
    }

    /**
     * The save reads the stored map, merges and writes it back. Synchronizing keeps two saves on
     * this store from dropping each other's shas. On a duplicate sha, the new changes win.
     */
    @Synchronized
    override fun save(folder: Path, changes: Map<String, List<GitFileChange>>) {
        space.write(folder.toString(), Json.write(read(folder) + changes))
    }

    // A damaged entry is read as empty: it is only a cache.
    private fun read(folder: Path): Map<String, List<GitFileChange>> =
        runCatching { space.read(folder.toString())?.let { Json.mapper.readValue(it, KEPT) } }.getOrNull() ?: emptyMap()

    companion object {
        private val KEPT = object : TypeReference<Map<String, List<GitFileChange>>>() {}

        fun space(disk: DiskCache): DiskSpace = disk.space("git-commits")
    }
}
