package com.altatix.cli.controller.explain

import com.altatix.scenedirector.DirectorResult
import com.altatix.supercanvas.canvas.model.BoardStory

/** A director result paired with its board story, if there is one. */
data class BoardDirection(val result: DirectorResult, val story: BoardStory?)
