/*
 * Persists Settings as one JSON string in the private "grind" preferences and keeps an in-memory
 * cache. load parses the stored value once and then returns the cached object. save replaces the
 * cache and writes the new value asynchronously through apply. Fields are stored under short keys,
 * and parse starts from Settings.defaults(). Missing keys therefore take default or fixed values,
 * so partial JSON still loads.
 */
package com.miterix.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Store {
    private fun sp(c: Context) = c.applicationContext.getSharedPreferences("grind", Context.MODE_PRIVATE)
    private var cache: Settings? = null

    /**
     * With no stored value, the !! throws inside runCatching, so a first launch gets the defaults.
     * Any malformed JSON also gets the defaults, and either result is cached.
     */
    fun load(c: Context): Settings = cache ?: runCatching { parse(JSONObject(sp(c).getString("settings", null)!!)) }
        .getOrElse { Settings.defaults() }.also { cache = it }

    fun save(c: Context, s: Settings) {
        cache = s
        sp(c).edit().putString("settings", toJson(s).toString()).apply()
    }

    private fun strings(a: JSONArray) = List(a.length()) { a.getString(it) }

    private fun toJson(s: Settings): JSONObject = JSONObject().apply {
        // Each stage becomes an object with keys m, t, a and l; a null audio is written as "" and
        // read back as null.
        put("stages", JSONArray().apply {
            s.stages.forEach { st ->
                put(JSONObject().put("m", st.minutes).put("t", st.text).put("a", st.audio ?: "").put("l", st.lockMin))
            }
        })
        put("repeat", s.repeatMin)
        put("bt", s.blockText)
        put("ba", JSONArray(s.blockAudios))
        put("bm", JSONArray(s.blockMedia))
        put("popup", s.showPopup)
        put("mute", s.muteVideo)
        put("delay", s.dismissDelay)
        put("cool", s.audioCooldown)
        put("tracked", JSONArray(s.tracked.toList()))
        put("allowed", JSONArray(s.allowed.toList()))
        put("accent", s.accent)
        put("gate", s.gateEnabled)
        put("gh", s.gateHour)
        put("gm", s.gateMinute)
        put("mt", s.minTasks)
        put("gt", s.gateText)
        // Stored as "" when null, matching the ifEmpty in parse.
        put("ga", s.gateAudio ?: "")
        put("nudge", s.nudgeEnabled)
        put("nh", s.nudgeHour)
        put("fm", s.focusMin)
        put("rep", s.repeatEnabled)
        put("strict", s.focusStrict)
        put("prot", s.protectSettings)
    }

    /**
     * run makes the defaults the receiver, so fields such as blockText, tracked, accent and
     * gateText fall back to default values, not fixed literals.
     */
    private fun parse(o: JSONObject): Settings = Settings.defaults().run {
        val st = o.getJSONArray("stages")
        // A stage object without "m" throws here, which fails the whole parse and makes load
        // return the defaults.
        val stages = List(st.length()) {
            val x = st.getJSONObject(it)
            Stage(
                x.getInt("m"), x.optString("t"),
                x.optString("a").ifEmpty { null }, x.optInt("l", 10)
            )
        }
        // An empty stage list keeps the default stages. repeatMin is raised to at least 5, so a
        // stored 2 loads as 5. A missing tracked array keeps the default set, but a missing
        // allowed array gives an empty set.
        copy(
            stages = stages.ifEmpty { this.stages },
            repeatMin = o.optInt("repeat", 30).coerceAtLeast(5),
            blockText = o.optString("bt", blockText),
            blockAudios = o.optJSONArray("ba")?.let(::strings) ?: emptyList(),
            blockMedia = o.optJSONArray("bm")?.let(::strings) ?: emptyList(),
            showPopup = o.optBoolean("popup", true),
            muteVideo = o.optBoolean("mute", true),
            dismissDelay = o.optInt("delay", 5),
            audioCooldown = o.optInt("cool", 8),
            tracked = o.optJSONArray("tracked")?.let { strings(it).toSet() } ?: tracked,
            allowed = o.optJSONArray("allowed")?.let { strings(it).toSet() } ?: emptySet(),
            accent = o.optLong("accent", accent),
            gateEnabled = o.optBoolean("gate", true),
            gateHour = o.optInt("gh", 8),
            gateMinute = o.optInt("gm", 0),
            minTasks = o.optInt("mt", 1),
            gateText = o.optString("gt", gateText),
            gateAudio = o.optString("ga").ifEmpty { null },
            nudgeEnabled = o.optBoolean("nudge", true),
            nudgeHour = o.optInt("nh", 20),
            focusMin = o.optInt("fm", 25),
            repeatEnabled = o.optBoolean("rep", false),
            focusStrict = o.optBoolean("strict", false),
            protectSettings = o.optBoolean("prot", true),
        )
    }
}
