/*
 * Shared debugger types: step actions parsed from client text, the exception stop policy, and a
 * lookup that gives workspace names and function line ranges.
 */
package com.altatix.debugger

/** How to move on: in a live pause, or through a recording's hits. */
enum class StepAction {
    INTO, OVER, OUT, CONTINUE, BACK;

    companion object {
        /**
         * Lowercases the text and strips "step-" or "step_", so "Step-Over", "next" and "step_in"
         * all parse. Any other word is a 400.
         */
        fun of(text: String): StepAction = when (text.lowercase().removePrefix("step-").removePrefix("step_")) {
            "into", "in" -> INTO
            "over", "next" -> OVER
            "out" -> OUT
            "continue", "resume" -> CONTINUE
            "back" -> BACK
            else -> throw DebuggerException(400, "Steps are into, over, out, continue or back.")
        }
    }
}

/** Whether thrown exceptions stop the program when something catches them, and when nothing does. */
data class ExceptionBreaks(val caught: Boolean = false, val uncaught: Boolean = false)

/** Names code by workspace file and line, for frames and recorded hits. */
interface SymbolLocator {
    fun symbolAt(file: String, line: Int): String?

    fun functionLines(file: String, line: Int): IntRange?

    fun functionName(file: String, line: Int): String?
}
