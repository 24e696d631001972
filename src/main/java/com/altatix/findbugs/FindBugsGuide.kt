/*
 * Builds the guide text an agent reads from a fixed set of pages, each a template whose {tool}
 * placeholder is replaced by the command name the caller passes. The whole guide joins every page
 * under one opening line and ends with the page names and the exit codes, while a single page is
 * looked up by its name.
 */
package com.altatix.findbugs

/** The short guide agents read before they hunt, whole or one page at a time. */
object FindBugsGuide {
    /**
     * A linkedMapOf keeps insertion order, so the pages always come as plan, run, issue,
     * knowledge, setup, both in the whole guide and in its closing list of page names.
     */
    private val PAGES = linkedMapOf(
        "plan" to """Plan: read the change (`{tool} changes <folder>`), then write one line per change worth checking:
  {tool} plan <folder> - <<< '{"checks":[{"id":"1","change":"what changed","level":"UNIT","why":"why it could break","test":"tests/test_x.py"}]}'
Levels are UNIT, INTEGRATION and UI. A line you will not check gets `{tool} skip <folder> <line> <why>`.""",
        "run" to """Run: `{tool} test <folder> <test file>...` runs the project's own tests with its own command;
`{tool} run <folder> <test> [<device>]` runs a test file, a Playwright spec (.spec.ts) or a Maestro flow (.yaml).
Add `--check <line>` to count the run for a line of the plan. Past `--wait` seconds (90) a run answers RUNNING: run its `next`.""",
        "issue" to """Issue: when a run shows a bug, report it with the run that showed it:
  {tool} issue <folder> - <<< '{"title":"…","what":"…","steps":["…"],"expected":"…","actual":"…","run":"<run id>","check":"1"}'""",
        "knowledge" to """Knowledge: `{tool} knowledge <folder>` says what earlier hunts learned and whether it still holds.
Keep what a run taught you with `{tool} learn <folder> -` and `{"facts":[{"key":"sign-in","kind":"SIGN_IN","fact":"…","run":"<run id>"}]}`; `forget` drops a fact.""",
        "setup" to """Setup: `{tool} setup` lists what this machine lacks; `{tool} install maestro` fetches Maestro.
`{tool} origins` lists the local apps that answer HTTP, `{tool} devices` the devices flows can run on.""",
    )

    /**
     * The closing list of names comes from the same map as the page bodies, so a page added to the
     * map shows up in both places.
     */
    fun text(tool: String): String =
        "Find bugs in a change by running it, one planned line at a time.\n\n" +
            PAGES.values.joinToString("\n\n") { it.replace("{tool}", tool) } +
            "\n\nPages: ${PAGES.keys.joinToString()} (`$tool guide <page>`). Every command prints JSON; exit 0 ok, 1 failed check, 2 invalid input, 3 blocked, 4 still running."

    /**
     * Null when the name is not a key; the lookup is exact and case-sensitive, so "Plan" finds
     * nothing.
     */
    fun page(name: String, tool: String): String? = PAGES[name]?.replace("{tool}", tool)
}
