package com.altatix.datasource.index

/** An index to try on [table] ([columns] in order), measured by the plan of [query]. */
data class IndexProbe(val table: String = "", val columns: List<String> = emptyList(), val query: String = "", val schema: String = "", val unique: Boolean = false)

/** The planner's estimated cost of the query without and with the index, and whether the plan used it. */
data class IndexMeasure(val index: String, val before: Double, val after: Double, val used: Boolean, val planBefore: String, val planAfter: String)
