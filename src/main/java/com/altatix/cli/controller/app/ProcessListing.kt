package com.altatix.cli.controller.app

import com.altatix.client.response.TracerProcessesResponse

/** Tracer processes, with an optional error message. */
data class ProcessListing(val processes: TracerProcessesResponse?, val error: String?)
