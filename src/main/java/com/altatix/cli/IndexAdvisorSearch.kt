package com.altatix.cli

import com.altatix.client.response.SearchResponse

/** Searches the workspace index for the index advisor. */
internal suspend fun App.indexAdvisorSearch(query: String): SearchResponse = workspace.search(query)
