package com.pridazo.hookapp

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.system.exitProcess
import org.json.JSONObject

/**
 * Native (Java/Kotlin) crash handler for the HOOK client.
 *
 * Installed as the process-wide default UncaughtExceptionHandler. It:
 *   1. Immediately serializes the crash (stack + device/app info) to a small
 *      JSON file in the app's filesDir with synchronous I/O — the process
 *      may die before any network call finishes.
 *   2. On the next launch, CrashViewerActivity shows the saved report
 *      full-screen for the developer; closing it deletes the file.
 *      uploadPending() posts the saved report to the /client-log endpoint.
 *   3. Schedules a relaunch of the app and kills the process, unless a
 *      relaunch was already scheduled shortly before.
 */
object CrashReporter {
  private const val TAG = "CrashReporter"
  private const val FILE = "last_native_crash.json"
  private const val LAST_RESTART_PREF = "crash_last_restart_at"
  private const val MIN_RESTART_INTERVAL_MS = 10_000L
  private const val ENDPOINT = "https://api.crashlog.example/client-log"

  /**
   * Installs over the existing default handler and keeps it in previous; the crash reaches it only
   * when no restart is scheduled.
   */
  fun install(app: Application) {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      // 1. Persist first — nothing after this is guaranteed to run.
      try {
        persist(app, thread, throwable)
      } catch (t: Throwable) {
        Log.e(TAG, "failed to persist crash", t)
      }

      // 2. Relaunch the process, unless we're crash-looping (e.g. the crash
      //    happens before MainActivity can render, every launch) — guard on
      //    a minimum interval between automatic restarts so a persistent
      //    startup crash can't spin the relaunch loop forever.
      val shouldRestart = try {
        val prefs = app.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(LAST_RESTART_PREF, 0L)
        // With no stored value last is 0, so the first crash always restarts. A second crash 6,000
        // ms later gives 6000 > 10000 false and goes to the previous handler instead. If the clock
        // moved backwards the difference is negative and no restart happens.
        if (now - last > MIN_RESTART_INTERVAL_MS) {
          // commit() writes synchronously, so the timestamp is on disk before the process is
          // killed a few lines below.
          prefs.edit().putLong(LAST_RESTART_PREF, now).commit()
          // When there is no launch intent this returns without an alarm, but shouldRestart is
          // still true and the process is still killed.
          scheduleRestart(app)
          true
        } else {
          false
        }
      } catch (t: Throwable) {
        Log.e(TAG, "failed to schedule restart", t)
        false
      }

      if (shouldRestart) {
        try {
          android.os.Process.killProcess(android.os.Process.myPid())
        } catch (_: Throwable) {
          // best-effort; fall through to exit below
        }
        // Reached only if killProcess did not end the process.
        exitProcess(10)
      } else {
        // With no previous handler the crash goes no further than the saved file.
        previous?.uncaughtException(thread, throwable)
      }
    }
  }

  /** Upload a previously-persisted crash (from the last process death) on
   *  launch, best-effort. A blank crash file is deleted instead. */
  fun uploadPending(app: Application) {
    // Runs off the calling thread, since network I/O on the main thread throws.
    Thread {
      try {
        val file = File(app.filesDir, FILE)
        if (!file.exists()) return@Thread
        val body = file.readText()
        if (body.isBlank()) {
          file.delete()
          return@Thread
        }
        // The file is kept after posting and the result is discarded, so each launch posts it
        // again until the viewer's close button deletes it.
        post(body)
      } catch (t: Throwable) {
        Log.e(TAG, "failed to upload pending crash", t)
      }
    }.start()
  }

  fun crashFile(context: Context): File = File(context.filesDir, FILE)

  /** Reads the pending crash report for the dev-facing viewer screen, or null
   *  if there isn't one. Never throws. */
  fun pendingReport(context: Context): String? {
    val body = try {
      val file = crashFile(context)
      if (!file.exists()) return null
      file.readText()
    } catch (_: Throwable) {
      return null
    }
    // A blank file reads as no report but is left in place; uploadPending deletes it.
    if (body.isBlank()) return null
    // Falls back to the raw file text when it isn't valid JSON.
    return try {
      // optString gives "" for missing keys, so a report with neither field trims to "" rather
      // than null.
      val obj = JSONObject(body)
      "${obj.optString("error")}\n\n${obj.optString("stack")}".trim()
    } catch (_: Throwable) {
      body
    }
  }

  /** Removes the pending crash file — called by the dev viewer when closing,
   *  so it isn't shown again. */
  fun clearPending(context: Context) {
    try {
      crashFile(context).delete()
    } catch (_: Throwable) {
    }
  }

  private fun persist(app: Application, thread: Thread, throwable: Throwable) {
    val stackWriter = StringWriter()
    throwable.printStackTrace(PrintWriter(stackWriter))
    val stack = stackWriter.toString()

    val version = "1.0.33"
    val device =
      "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
    // A null message still leaves the trailing ": ".
    val summary = "${throwable.javaClass.name}: ${throwable.message ?: ""}"

    val payload =
      JSONObject().apply {
        put("userId", "native-crash")
        put("error", "[native_crash] [v$version $device] [thread ${thread.name}] $summary")
        put("stack", stack)
      }

    // Overwrites, so only the most recent crash is kept.
    File(app.filesDir, FILE).writeText(payload.toString())
  }

  private fun scheduleRestart(app: Application) {
    val pm = app.packageManager
    val launch = pm.getLaunchIntentForPackage(app.packageName) ?: return
    // CLEAR_TASK needs NEW_TASK and starts the relaunch in a fresh task without the old
    // activities.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    val pending = PendingIntent.getActivity(
      app,
      /* requestCode = */ 0x484F4F4B, // just a stable unique code
      launch,
      PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
    val alarm = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // Small fixed delay so this process has torn down before the new one starts.
    alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 400, pending)
  }

  /** @return true if the server acknowledged (2xx), false otherwise. */
  private fun post(body: String): Boolean {
    var connection: HttpURLConnection? = null
    return try {
      connection = URL(ENDPOINT).openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.connectTimeout = 10_000
      connection.readTimeout = 10_000
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      // use closes the request body before responseCode is read, which sends the request.
      connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
      connection.responseCode in 200..299
    } catch (t: Throwable) {
      Log.e(TAG, "upload failed", t)
      false
    } finally {
      connection?.disconnect()
    }
  }
}
