package com.pridazo.hookapp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its Android host here, as its launcher icon would start it:
 * Robolectric creates MainApplication from the manifest, MainActivity starts from the launch intent,
 * and each screen that opens and stays is printed with its text. Not part of the plain test run;
 * README.md gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
  @Test
  fun launch() {
    val app = RuntimeEnvironment.getApplication()
    println("application: ${app.javaClass.name}")
    var next: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
    while (next != null) {
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(next.component!!.className) as Class<Activity>
      val activity = Robolectric.buildActivity(type, next).setup().get()
      if (!activity.isFinishing) {
        println("== ${type.simpleName}")
        screen(activity).forEach { println(it.text) }
      }
      next = shadowOf(activity).nextStartedActivity
    }
  }
}

/** The text views (buttons too) of the activity's content, in the order they show. */
fun screen(activity: Activity): List<TextView> =
  textViews(activity.requireViewById<View>(android.R.id.content))

private fun textViews(view: View): List<TextView> =
  when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
    else -> emptyList()
  }
