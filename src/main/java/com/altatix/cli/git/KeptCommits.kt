package com.altatix.cli.git

import com.altatix.cache.DiskCache
import com.altatix.dashboard.store.DiskCommitStore
import com.altatix.git.GitCommitStore
import com.altatix.git.GitFileChange

import java.nio.file.Path

/**
 * Commits kept on disk. The store is opened on first use; with no disk cache at that point,
 * nothing is kept.
 */
class KeptCommits(private val disk: () -> DiskCache?) : GitCommitStore {

    /**
     * Lazy, so the disk callback runs once, at the first load or save; a null cache then leaves
     * this instance keeping nothing for good.
     */
    private val store: GitCommitStore by lazy {
        disk()?.let { DiskCommitStore(DiskCommitStore.space(it)) } ?: GitCommitStore.NONE
    }

    override fun load(folder: Path, shas: Collection<String>) = store.load(folder, shas)

    override fun save(folder: Path, changes: Map<String, List<GitFileChange>>) = store.save(folder, changes)
}
