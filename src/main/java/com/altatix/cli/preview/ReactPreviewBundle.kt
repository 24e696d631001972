/*
 * Holds the bundle parsed from the Node compiler's JSON output; the defaults let missing keys read
 * as empty values, or null for error.
 */
package com.altatix.cli.preview

data class ReactPreviewBundle(
    val script:   String                   = "",
    val css:      String                   = "",
    val globals:  String                   = "",
    val assets:   Map<String, String>      = emptyMap(),
    val props:    Map<String, Map<String, Any?>> = emptyMap(),
    val warnings: List<String>             = emptyList(),
    val timings:  Map<String, Long>        = emptyMap(),
    val error:    String?                  = null,
)
