/*
 * Keeps a handful of typed settings in one private SharedPreferences file. Each property delegates
 * to pref, so every read and write goes straight to the file with no cached copy.
 */
package app.zaldetec.android

import android.content.Context
import androidx.core.content.edit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The app's settings, each kept under its own name in one SharedPreferences file. */
class Prefs(context: Context) {

  private val sp = context.getSharedPreferences("zaldetec", Context.MODE_PRIVATE)

  /** Base URL of the ZaldeTec server, without a trailing slash; empty until set up. */
  var server by pref("")
  /** Health Auto Export ingest URL that Sync posts to. */
  var url by pref("")
  var auto by pref(false)
  var lastRun by pref(0L)
  var lastOk by pref(false)
  var lastMessage by pref("")
  var askedBattery by pref(false)
  /** When the Health Connect permission sheet was last offered, in epoch millis. */
  var askedAt by pref(0L)

  /**
   * Each property is stored under its own Kotlin name, so renaming a property orphans its saved
   * value. A missing key reads as the default. A write picks putString, putBoolean or putLong from
   * the value's runtime type, so only String, Boolean and Long properties fit.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T> pref(default: T) = object : ReadWriteProperty<Prefs, T> {
    override fun getValue(thisRef: Prefs, property: KProperty<*>) = (sp.all[property.name] ?: default) as T

    override fun setValue(thisRef: Prefs, property: KProperty<*>, value: T) = sp.edit {
      when (value) {
        is String -> putString(property.name, value)
        is Boolean -> putBoolean(property.name, value)
        else -> putLong(property.name, value as Long)
      }
    }
  }
}
