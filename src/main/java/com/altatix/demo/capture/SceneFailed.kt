package com.altatix.demo.capture

/** A scene step that could not be done, with why. */
class SceneFailed(val failure: String) : Exception(failure)
