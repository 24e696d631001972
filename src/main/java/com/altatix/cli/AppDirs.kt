package com.altatix.cli

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.io.path.div

/**
 * Where `wtfcode` keeps its per-machine data (the per-workspace index cache).
 *
 * The data lives in the OS user-data directory —  `~/Library/Application Support/wtfcode` on
 * macOS, `%APPDATA%\wtfcode` on Windows, `$XDG_DATA_HOME/wtfcode` (or `~/.local/share/wtfcode`)
 * on Linux — unless `WTFCODE_HOME` overrides it. The directory holds one `index.db` per workspace.
 */
object AppDirs {
    private const val NAME = "wtfcode"
    private const val EARLIER_NAME = "explainmyshit" // the name an older install used

    /**
     * The per-machine data root: `WTFCODE_HOME` if set, else the OS user-data directory.
     *
     * If the current location does not exist, `explainmyshit` has data (an older install's, same
     * machine), and we are not writing (`takeOver` false), we reuse their location; else we use ours.
     *
     * A writer (`takeOver` true) instead moves their location into ours via [adopt], but only when
     * ours is absent and theirs is present.
     */
    fun data(env: Map<String, String> = System.getenv(), takeOver: Boolean = false): Path {
        // A blank value counts as unset, so the OS location is used instead.
        val override = env["WTFCODE_HOME"]?.takeIf { it.isNotBlank() }
        if (override != null) return Path.of(override).toAbsolutePath()
        val home = Path.of(System.getProperty("user.home"))
        val base = when {
            "mac" in System.getProperty("os.name").lowercase() ->
                home.resolve("Library/Application Support")
            "win" in System.getProperty("os.name").lowercase() ->
                env["APPDATA"]?.let { Path.of(it) } ?: home.resolve("AppData/Roaming")
            else ->
                env["XDG_DATA_HOME"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
                    ?: home.resolve(".local/share")
        }
        val earlier = base.resolve(EARLIER_NAME)
        val now = base.resolve(NAME)
        // Only a writer moves the earlier data. A reader falls back to the earlier location when
        // ours is missing, so reading never moves files.
        return if (takeOver) adopt(earlier, now)
        else if (!Files.exists(now) && Files.isDirectory(earlier)) earlier
        else now
    }

    /**
     * Move the earlier data to [now] if [now] is absent and [earlier] is a directory; return the
     * location that holds the data afterwards. A failed move leaves the data at [earlier].
     */
    internal fun adopt(earlier: Path, now: Path): Path {
        // When both locations exist, ours wins and the earlier data is left untouched; nothing is
        // merged.
        if (Files.exists(now) || !Files.isDirectory(earlier)) return now
        return try {
            // ATOMIC_MOVE renames in one step. If that is not possible, for example across file
            // systems, it throws, and the data stays whole at the earlier location.
            Files.move(earlier, now, StandardCopyOption.ATOMIC_MOVE)
            System.err.println("Moved the app's data from $earlier to $now.")
            now
        } catch (e: Exception) {
            System.err.println(
                "Could not move the app's data from $earlier to $now (${e.message}); using it where it is.")
            earlier
        }
    }

    /**
     * The bundled grammars directory.
     *
     * WTFCODE_GRAMMARS overrides. Otherwise the `grammars/` directory two levels above the running
     * jar (`<install>/lib/<jar>` → `<install>/grammars`). Null if not installed.
     */
    fun bundledGrammars(env: Map<String, String> = System.getenv()): Path? {
        env["WTFCODE_GRAMMARS"]?.takeIf { it.isNotBlank() }?.let { return Path.of(it).toAbsolutePath() }
        val jar = runCatching {
            // The code source may not be a local file URI; any failure here means "not installed"
            // (null).
            Path.of(AppDirs::class.java.protectionDomain.codeSource.location.toURI())
        }.getOrNull()
        // `/opt/wtfcode/lib/app.jar` gives `/opt/wtfcode/grammars`. A jar path with fewer than two
        // parents returns null.
        return (jar?.parent?.parent?.resolve("grammars") ?: return null)
            .takeIf { Files.isDirectory(it) }
    }

    /**
     * The packaged Playwright runner directory.
     *
     * WTFCODE_PLAYWRIGHT_TEST overrides. Otherwise the installed layout is searched first: the
     * `playwright-test/` directory two levels above the running jar. A source checkout falls back to
     * the nearest ancestor's `deployable/playwright-test` that has a `package.json`, used only if it
     * also has `node_modules`.
     */
    fun bundledPlaywrightTest(
        env: Map<String, String> = System.getenv(),
        workingDir: Path = Path.of("").toAbsolutePath(),
    ): Path? {
        env["WTFCODE_PLAYWRIGHT_TEST"]?.takeIf { it.isNotBlank() }
            ?.let { return Path.of(it).toAbsolutePath() }

        val jar = runCatching {
            Path.of(AppDirs::class.java.protectionDomain.codeSource.location.toURI())
        }.getOrNull()
        val installed = jar?.parent?.parent?.resolve("playwright-test")
            ?.takeIf { Files.isDirectory(it) }
        if (installed != null) return installed

        // Walks up from workingDir to the file-system root. The first ancestor with a package.json
        // decides: without node_modules the result is null, and no higher ancestor is tried.
        return generateSequence(workingDir) { it.parent }
            .map { it.resolve("deployable/playwright-test") }
            .firstOrNull { Files.isRegularFile(it.resolve("package.json")) }
            ?.takeIf { Files.isDirectory(it.resolve("node_modules")) }
    }

    /**
     * The index file for a workspace root: `<data>/workspaces/<name>-<shortHash>/index.db`, where
     * the hash is the first 6 bytes of the root path's SHA-256.
     */
    fun indexFile(data: Path, root: Path): Path {
        // Two workspaces with the same folder name get different directories. The string is
        // encoded as UTF-8, and 6 bytes give 12 hex characters.
        val shortHash = MessageDigest.getInstance("SHA-256")
            .digest(root.toString().toByteArray())
            .take(6).joinToString("") { "%02x".format(it) }
        // `/home/u/my app` gives `my_app`. The name is cut to 40 characters, and a root with no
        // file name, such as `/`, gives `root`.
        val name = root.fileName?.toString()?.replace(Regex("[^A-Za-z0-9._-]"), "_")?.take(40) ?: "root"
        return data / "workspaces" / "$name-$shortHash" / "index.db"
    }
}
