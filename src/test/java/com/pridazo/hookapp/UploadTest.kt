package com.pridazo.hookapp

import java.io.File
import java.io.IOException
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The saved report reaches the crash-log stand-in (stubs/crashlog) when the app starts. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val file = CrashReporter.crashFile(app)

  companion object {
    // Tests compare its first line with the report that was posted.
    private val received = File("target/client-log-test.jsonl")
    private lateinit var standIn: Process

    @BeforeClass
    @JvmStatic
    fun startStandIn() {
      // Deleted so that its first line and its length come only from this run.
      received.delete()
      // Its stdout would break surefire's channel with the forked JVM; its log lines go to stderr.
      standIn =
        ProcessBuilder("python3", "stubs/crashlog/server.py", received.path)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .redirectError(ProcessBuilder.Redirect.INHERIT)
          .start()
      await("the stand-in listens on 127.0.0.1:443") {
        // Checked before each connect, so a server that has already exited fails at once instead
        // of after the full timeout.
        check(standIn.isAlive) { "the stand-in ended: is port 443 taken?" }
        try {
          Socket("127.0.0.1", 443).close()
          true
        } catch (_: IOException) {
          false
        }
      }
    }

    @AfterClass @JvmStatic fun stopStandIn() = standIn.destroy()

    private fun await(what: String, done: () -> Boolean) {
      // Polls every 50 ms for up to 15 s, about 300 tries, then fails through check().
      val deadline = System.currentTimeMillis() + 15_000
      while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting until $what" }
        Thread.sleep(50)
      }
    }
  }

  /**
   * onCreate installs the crash handler each time; clearing it keeps the handler from outliving
   * the test.
   */
  @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

  @Test
  fun savedReportIsPostedOnLaunch() {
    val report = JSONObject().put("userId", "native-crash").put("error", "E").put("stack", "S")
    file.writeText(report.toString())
    app.onCreate()
    await("the report is received") { received.length() > 0 }
    assertEquals(report.toString(), received.readLines().first())
  }

  @Test
  fun blankReportIsDeletedAndNotPosted() {
    // Test order is not fixed, so the file may already hold the other test's report; only growth
    // counts.
    val before = received.length()
    file.writeText("  ")
    app.onCreate()
    // Deletion shows the blank report was handled; an unchanged length shows nothing was posted.
    await("the blank report is deleted") { !file.exists() }
    assertEquals(before, received.length())
  }
}
