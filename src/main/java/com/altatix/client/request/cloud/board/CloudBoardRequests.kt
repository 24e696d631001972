/*
 * Request bodies of cloud boards: a board is built from CloudPanelRequest panels, each placed on a
 * grid by a CloudPanelPlace and read over a window. The update types make every field nullable,
 * unlike the create types, whose fields all have defaults.
 */
package com.altatix.client.request.cloud.board

/** A panel: a metric series or a log query of one connection. */
data class CloudPanelRequest(
    val title: String = "",
    val kind: String = "metric",
    val connection: String = "",
    val region: String? = null,
    val namespace: String = "",
    val metric: String = "",
    val dimensions: Map<String, String> = emptyMap(),
    val stat: String = "Average",
    val group: String = "",
    val filter: String? = null,
)

data class CloudPanelUpdateRequest(
    val title: String? = null,
    val region: String? = null,
    val stat: String? = null,
    val filter: String? = null,
    val dimensions: Map<String, String>? = null,
)

data class CloudBoardCreateRequest(val root: String? = null, val name: String = "", val panels: List<CloudPanelRequest> = emptyList())

/**
 * window is nullable here, while a read defaults to 3,600,000 ms, which is one hour.
 */
data class CloudBoardUpdateRequest(val name: String? = null, val window: Long? = null)

/**
 * A panel's place and size by its id; without values it sits at 0,0 and is 6 wide and 4 high.
 */
data class CloudPanelPlace(val id: String = "", val x: Int = 0, val y: Int = 0, val w: Int = 6, val h: Int = 4)

data class CloudBoardLayoutRequest(val places: List<CloudPanelPlace> = emptyList())

/** [window] is how far back a read goes, in milliseconds; [panels] are read when no saved board is named. */
data class CloudBoardReadRequest(val window: Long = 3_600_000, val panels: List<CloudPanelRequest> = emptyList())
