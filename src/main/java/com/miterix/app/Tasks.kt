/*
 * Stores a to-do list as a JSON array in shared preferences, with an in-memory cache filled on the
 * first load. Every change loads the current list, builds a new one and hands it to save, which
 * prunes old finished tasks, replaces the cache and writes in the background.
 */
package com.miterix.app

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Tasks {
    private var cache: List<Task>? = null

    private fun sp(c: Context) = c.applicationContext.getSharedPreferences("grind_tasks", Context.MODE_PRIVATE)

    /**
     * Any parse error returns an empty list, and that empty list is cached like a real result.
     */
    @Synchronized fun load(c: Context): List<Task> = cache ?: runCatching {
        val a = JSONArray(sp(c).getString("t", "[]")!!)
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Task(o.getLong("id"), o.getString("t"), o.getString("d"), o.optBoolean("x"), o.optString("dd"), o.optBoolean("s"))
        }
    }.getOrDefault(emptyList()).also { cache = it }

    // drop tasks finished more than two weeks ago, then write the rest back
    @Synchronized private fun save(c: Context, list: List<Task>) {
        val cutoff = SimpleDateFormat("yyyyMMdd", Locale.US).format(
            Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -14) }.time)
        // doneDay and cutoff are compared as strings, and open tasks are always kept.
        val kept = list.filter { !it.done || it.doneDay >= cutoff }
        cache = kept
        val a = JSONArray()
        kept.forEach { a.put(JSONObject().put("id", it.id).put("t", it.text).put("d", it.day).put("x", it.done).put("dd", it.doneDay).put("s", it.star)) }
        sp(c).edit().putString("t", a.toString()).apply()
    }

    /**
     * The id is the creation time in milliseconds, so a smaller id means an older task.
     */
    fun add(c: Context, text: String) =
        save(c, load(c) + Task(System.currentTimeMillis(), text, Prefs.today()))

    /**
     * Marking a task done stamps doneDay with today, and reopening it clears doneDay.
     */
    fun toggle(c: Context, id: Long) =
        save(c, load(c).map { if (it.id == id) it.copy(done = !it.done, doneDay = if (!it.done) Prefs.today() else "") else it })

    fun delete(c: Context, id: Long) = save(c, load(c).filter { it.id != id })

    // move a task to today
    fun moveToday(c: Context, id: Long) =
        save(c, load(c).map { if (it.id == id) it.copy(day = Prefs.today()) else it })

    // star one task and clear the star on all others; starring it again unstars it
    fun star(c: Context, id: Long) {
        // An unknown id gives false here, so the save below clears every star.
        val was = load(c).firstOrNull { it.id == id }?.star == true
        save(c, load(c).map { it.copy(star = if (it.id == id) !was else false) })
    }

    // the open task due by today to work on: a starred one wins, otherwise the oldest one
    fun top(c: Context): Task? {
        val open = load(c).filter { !it.done && it.day <= Prefs.today() }
        return open.filter { it.star }.minByOrNull { it.id } ?: open.minByOrNull { it.id }
    }
}
