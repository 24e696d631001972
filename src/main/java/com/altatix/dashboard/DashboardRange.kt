/*
 * Sets the window of history that dashboard views read, parsed from short forms such as "30d".
 * since turns the window into epoch seconds at the moment it is called, so the window moves
 * forward with the clock.
 */
package com.altatix.dashboard

/** The window of history a view reads: the last [days] days, or all of it when null. */
data class DashboardRange(val days: Int?) {
    /** The first second inside the window, in epoch seconds. */
    fun since(): Long = days?.let { System.currentTimeMillis() / 1000 - it * 86_400L } ?: Long.MIN_VALUE

    companion object {
        private val FORM = Regex("(\\d{1,4})([dwmy])")
        private val UNIT = mapOf('d' to 1, 'w' to 7, 'm' to 30, 'y' to 365)

        /** "30d", "12w", "6m", "1y" or "all"; blank is the last 90 days. */
        fun of(raw: String): DashboardRange {
            if (raw.isBlank()) return DashboardRange(90)
            if (raw == "all") return DashboardRange(null)
            val (count, unit) = FORM.matchEntire(raw.trim())?.destructured
                ?: throw DashboardException("DASHBOARD_RANGE", "A range is like 30d, 12w, 6m, 1y or all.")
            // Units count as fixed days: "6m" is 6 × 30 = 180 days and "2y" is 730. At most four
            // digits are accepted.
            return DashboardRange(count.toInt() * UNIT.getValue(unit[0]))
        }
    }
}
