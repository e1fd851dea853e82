/*
 * Robolectric tests of the app as its manifest assembles it: launch, back handling, and what an
 * uncaught crash does. A handler that records throwables into handedOn is made the default before
 * the class, so each test's MainApplication installs CrashReporter on top of it and can hand
 * crashes on to it. crash() runs a throwable uncaught on a new thread under a SecurityManager that
 * records and refuses System.exit, so the exit status can be asserted while the JVM keeps running.
 * Saved reports, the restart time in preferences and the relaunch alarm are then read back and
 * checked.
 */
package com.pridazo.hookapp

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Button
import java.security.Permission
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The app as its manifest joins it: launch, back, and the crash flow through MainApplication. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The shadow keeps every alarm scheduled through this AlarmManager, so the relaunch alarm can be
   * read back.
   */
  private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

  companion object {
    /** The handler that was installed before the app's: what a crash is handed on to. */
    private val handedOn = mutableListOf<Throwable>()
    private val before = Thread.UncaughtExceptionHandler { _, e -> handedOn += e }

    @BeforeClass @JvmStatic fun installBefore() = Thread.setDefaultUncaughtExceptionHandler(before)

    // Cleared so later test classes in the same JVM start without it.
    @AfterClass @JvmStatic fun removeBefore() = Thread.setDefaultUncaughtExceptionHandler(null)
  }

  /**
   * Each test's app replaces the default handler; resetting it lets the next test's app chain to
   * before rather than to this test's reporter.
   */
  @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(before)

  /**
   * The manifest's launcher intent starts the activity as the icon would, and setup() runs it
   * through create, start and resume.
   */
  private fun launch(): MainActivity =
    Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
      .setup()
      .get()

  /** Throws [error] uncaught on a thread named [threadName]; returns the exit statuses refused. */
  private fun crash(threadName: String, error: Throwable): List<Int> {
    // Runtime.exit calls checkExit first, so every exit attempt lands here.
    val exits = mutableListOf<Int>()
    val old = System.getSecurityManager()
    System.setSecurityManager(
      object : SecurityManager() {
        // Left empty so every other permission check passes and only exit is refused.
        override fun checkPermission(perm: Permission) {}

        override fun checkExit(status: Int) {
          exits += status
          // The exception leaves the crash handler, the JVM drops it and the thread ends, so the
          // test process survives.
          throw SecurityException("exit $status refused")
        }
      })
    try {
      // The error is uncaught on this thread, so the default handler runs there, and join() waits
      // until it has finished.
      Thread({ throw error }, threadName).apply { start() }.join()
    } finally {
      System.setSecurityManager(old)
    }
    return exits
  }

  @Test
  fun launchStartsMainScreenAloneWithCrashHandlerInstalled() {
    assertTrue(app is MainApplication)
    val handler = Thread.getDefaultUncaughtExceptionHandler()!!
    // The prefix match accepts CrashReporter itself or any class nested in it.
    assertTrue(handler.javaClass.name.startsWith(CrashReporter::class.java.name))
    val main = launch()
    assertFalse(main.isFinishing)
    // With no saved report, no further screen is opened.
    assertNull(shadowOf(main).nextStartedActivity)
  }

  @Test
  fun backFinishesMainScreenOnAndroid12AndLater() {
    // Back goes through the delegate to the Activity's own back, which finishes the screen at this
    // SDK level.
    val main = launch()
    main.onBackPressed()
    assertTrue(main.isFinishing)
  }

  @Test
  fun backOnAndroid11MovesRootTaskBackAndFinishesOtherwise() {
    val sdk = Build.VERSION.SDK_INT
    // Setting SDK_INT to R (API 30) sends MainActivity down its Android 11 branch; the finally
    // block restores the level for later tests.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val root = launch()
      root.onBackPressed()
      assertTrue(shadowOf(root).isTaskMovedToBack)
      assertFalse(root.isFinishing)
      val notRoot = launch()
      // A screen that is not the task root takes the finish path instead.
      shadowOf(notRoot).setIsTaskRoot(false)
      notRoot.onBackPressed()
      assertTrue(notRoot.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun uncaughtCrashIsSavedAndTheAppRelaunched() {
    val start = System.currentTimeMillis()
    // One refused System.exit(10): the handler tried to end the process once.
    assertEquals(listOf(10), crash("worker", IllegalStateException("boom")))
    val end = System.currentTimeMillis()

    val saved = JSONObject(CrashReporter.crashFile(app).readText())
    assertEquals("native-crash", saved.getString("userId"))
    val device = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
    // Error line: tag, app version, device, thread name, then the exception's toString().
    assertEquals(
      "[native_crash] [v1.0.33 $device] [thread worker] java.lang.IllegalStateException: boom",
      saved.getString("error"))
    assertTrue(saved.getString("stack").startsWith("java.lang.IllegalStateException: boom\n"))

    val restartAt =
      app.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE)
        .getLong("crash_last_restart_at", 0)
    // The restart time was written during the crash, so it lies between start and end.
    assertTrue(restartAt in start..end)
    val alarm = alarms.peekNextScheduledAlarm()!!
    assertEquals(AlarmManager.RTC, alarm.type)
    // The alarm fires about 400 ms after restartAt; for example, restartAt 1000 and end 1005 allow
    // a trigger time from 1400 to 1405.
    assertTrue(alarm.triggerAtTime in restartAt + 400..end + 400)
    val relaunch = shadowOf(alarm.operation).savedIntent
    assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
    val newClearTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    // The mask checks that both flags are set and ignores any others.
    assertEquals(newClearTask, relaunch.flags and newClearTask)
    // A crash that relaunches the app is not passed to the previous handler.
    assertTrue(handedOn.isEmpty())
  }

  @Test
  fun crashWithinTenSecondsOfTheLastRelaunchGoesToThePreviousHandler() {
    crash("main", RuntimeException("first"))
    // Cleared so that only the second crash counts.
    handedOn.clear()
    val second = RuntimeException("second")
    // No exit this time: the second crash comes within milliseconds of the first relaunch.
    assertEquals(emptyList<Int>(), crash("main", second))
    assertEquals(listOf(second), handedOn)
    // Only the first crash scheduled a relaunch.
    assertEquals(1, alarms.scheduledAlarms.size)
  }

  @Test
  fun nextLaunchShowsTheSavedReportUntilClosed() {
    val file = CrashReporter.crashFile(app)
    file.writeText(JSONObject().put("error", "E: boom").put("stack", "at x").toString())
    val opened = shadowOf(launch()).nextStartedActivity
    val viewer = Robolectric.buildActivity(CrashViewerActivity::class.java, opened).setup().get()
    val views = screen(viewer)
    // The second view holds the error, a blank line and the stack; the last view is the close
    // button.
    assertEquals(4, views.size)
    assertEquals("E: boom\n\nat x", views[2].text.toString())
    (views[3] as Button).performClick()
    assertFalse(file.exists())
    assertTrue(viewer.isFinishing)
  }

  @Test
  fun reportThatIsNotJsonIsShownAsItsRawText() {
    CrashReporter.crashFile(app).writeText("Fatal: not json")
    assertEquals("Fatal: not json", CrashReporter.pendingReport(app))
  }

  @Test
  fun blankReportOpensNoScreen() {
    CrashReporter.crashFile(app).writeText(" \n")
    assertNull(shadowOf(launch()).nextStartedActivity)
  }
}
