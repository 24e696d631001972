package com.altatix.compiler.structure

/** The build files that make a folder a project, and the files beside them that change its structure. */
object BuildFileNames {
    /** Build file name to the kind of build it means. */
    val KINDS = linkedMapOf(
        "pom.xml" to "maven",
        "package.json" to "npm",
        "go.mod" to "go",
        "Cargo.toml" to "cargo",
    )

    // Settings, lock and pin files: the project's model changes with them too.
    private val BESIDE = setOf(
        "package-lock.json", "go.sum", "Cargo.lock",
        ".nvmrc", ".node-version", ".java-version", ".python-version", "rust-toolchain", "rust-toolchain.toml",
    )

    fun kindOf(path: String): String? = KINDS[path.substringAfterLast('/')]

    /** Whether a change to [path] can change the projects or their dependencies. */
    fun decides(path: String): Boolean = path.substringAfterLast('/').let { it in KINDS || it in BESIDE }
}
