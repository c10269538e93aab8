/*
 * Holds the app's user configuration: escalating usage stages with their messages and audio, block
 * popup behavior, tracked and allowed sets, morning gate, evening nudge and focus options.
 * Accumulated usage in milliseconds becomes a stage count through reached, which walks
 * thresholdMin, and stage then picks that stage's settings.
 */
package com.miterix.app

///////////////////////////////////////////////////////////////////////////////
//  DATA
///////////////////////////////////////////////////////////////////////////////
data class Settings(
    val stages: List<Stage>,
    val repeatMin: Int = 30,
    val blockText: String = "Not now. Are you winning, son?",
    val blockAudios: List<String> = emptyList(),
    val blockMedia: List<String> = emptyList(),
    val showPopup: Boolean = true,
    val muteVideo: Boolean = true,
    val dismissDelay: Int = 5,
    val audioCooldown: Int = 8,
    val tracked: Set<String> = Config.DEFAULT_TRACKED.keys,
    val allowed: Set<String> = emptySet(),
    val accent: Long = 0xFFFF5A36L,

    // morning gate
    val gateEnabled: Boolean = true,
    val gateHour: Int = 8, val gateMinute: Int = 0,
    val minTasks: Int = 1,
    val gateText: String = "Good morning. What are you getting done today?",
    val gateAudio: String? = null,

    // evening nudge
    val nudgeEnabled: Boolean = true,
    val nudgeHour: Int = 20,

    val focusMin: Int = 25,
    val repeatEnabled: Boolean = false,
    val focusStrict: Boolean = false,

    val protectSettings: Boolean = true
) {
    /** Whether another stage follows once [reached] stages have been passed. */
    fun hasNext(reached: Int) = reached < stages.size || repeatEnabled

    /** Stage list extended indefinitely with repeatMin intervals. */
    fun thresholdMin(i: Int): Int = when {
        // Past the configured list with repeat off, the else branch gives a sentinel far beyond
        // realistic usage, so reached stops at stages.size.
        i < stages.size -> stages[i].minutes
        // With defaults 30/60/90 and repeatMin 30: i=3 gives 90+1*30=120, i=4 gives 150.
        repeatEnabled -> stages.last().minutes + (i - stages.size + 1) * repeatMin
        else -> Int.MAX_VALUE / 2
    }
    /**
     * Indexes beyond the list, such as repeated stages, reuse the last stage's settings.
     */
    fun stage(i: Int): Stage = stages[i.coerceIn(0, stages.lastIndex)]
    /** Number of stage thresholds reached by [totalMs], capped at 500. */
    fun reached(totalMs: Long): Int {
        var n = 0
        // The Long multiply avoids Int overflow on the sentinel. With defaults and 100 minutes,
        // 30, 60 and 90 pass, giving 3. The 500 cap bounds the loop when repeat is on.
        while (n < 500 && thresholdMin(n) * 60_000L <= totalMs) n++
        return n
    }
    companion object {
        /**
         * Only the stages are given; every other field keeps its constructor default, so repeat is
         * off.
         */
        fun defaults() = Settings(
            stages = listOf(
                Stage(30, "Are you winning, son?", "asset:level1.mp3", lockMin = 10),
                Stage(60, "Break the pattern today.", "asset:level2.mp3", lockMin = 15),
                Stage(90, "Enough. Get back to the grind.", "asset:level3.mp3", lockMin = 30),
            )
        )
    }
}
