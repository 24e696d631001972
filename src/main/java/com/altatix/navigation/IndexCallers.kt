package com.altatix.navigation

/** The callers of function [name] as the workspace index knows them: (file, line) of each call. */
data class IndexCallers(val name: String, val callers: List<Pair<String, Int>>)
