/*
 * Gives short names to drawable resource ids; each value is the generated R.drawable Int id, read
 * when the object first loads, so a missing drawable file fails the build.
 */
package com.miterix.app

/** Drawable ids for the app's icons. */
object Ic {
    val NavHome = R.drawable.ic_nav_home
    val NavTasks = R.drawable.ic_nav_tasks
    val NavStages = R.drawable.ic_nav_stages
    val NavLock = R.drawable.ic_nav_lock
    val NavApps = R.drawable.ic_nav_apps
    val Play = R.drawable.ic_play
    val Stop = R.drawable.ic_stop
    val Close = R.drawable.ic_close
    val Star = R.drawable.ic_star
    val StarOutline = R.drawable.ic_star_outline
    val Timer = R.drawable.ic_timer
    val Arrow = R.drawable.ic_arrow
    val Audio = R.drawable.ic_audio
    val Check = R.drawable.ic_check
    val Lock = R.drawable.ic_lock
    val Sun = R.drawable.ic_sun
    val Target = R.drawable.ic_target
    val Add = R.drawable.ic_add
}
