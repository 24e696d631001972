/*
 * Four kinds of input a viewer sends to a LiveBrowser; LiveBrowser.input turns each into one
 * DevTools Input command, with x and y passed on as given.
 */
package com.altatix.automator.live

/** What the person does on a live screen, replayed into the page. */
sealed interface LiveInput {
    data class Pointer(val kind: Kind, val x: Double, val y: Double, val button: String, val clicks: Int) : LiveInput {
        enum class Kind { DOWN, UP, MOVE }
    }

    data class Key(val down: Boolean, val key: String) : LiveInput

    data class Text(val text: String) : LiveInput

    data class Wheel(val x: Double, val y: Double, val deltaX: Double, val deltaY: Double) : LiveInput
}
