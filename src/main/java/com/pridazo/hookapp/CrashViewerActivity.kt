package com.pridazo.hookapp

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Developer-only screen: if a native crash was captured on the previous
 * process death (see CrashReporter), MainActivity opens this screen on top,
 * showing the crash report full-screen so the developer can screenshot it,
 * then tap "إغلاق" (close) to dismiss, which deletes the report and finishes
 * this activity.
 *
 * Without a pending report it finishes immediately.
 */
class CrashViewerActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val report = CrashReporter.pendingReport(this)
    // showIfPending opens this screen for any non-null report, so a report that trims to "" lands
    // here and closes at once.
    if (report.isNullOrBlank()) {
      finish()
      return
    }

    val density = resources.displayMetrics.density
    // Converts dp to pixels, truncating: at density 2.75, dp(20) = 55 and dp(6) = 16.
    fun dp(value: Int) = (value * density).toInt()

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.parseColor("#0D1468"))
      setPadding(dp(20), dp(28), dp(20), dp(20))
      layoutParams =
        ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }

    val title =
      TextView(this).apply {
        text = "تقرير سبب التعطّل (للمطوّر)"
        setTextColor(Color.WHITE)
        textSize = 18f
        gravity = Gravity.CENTER
        setPadding(0, 0, 0, dp(6))
      }

    val hint =
      TextView(this).apply {
        text = "التقط صورة لهذه الشاشة وأرسلها، ثم اضغط إغلاق."
        setTextColor(Color.parseColor("#AEB6E8"))
        textSize = 13f
        gravity = Gravity.CENTER
        setPadding(0, 0, 0, dp(14))
      }

    val reportView =
      TextView(this).apply {
        text = report
        setTextColor(Color.parseColor("#E8ECFF"))
        textSize = 12f
        // Selectable so the developer can copy the text as well as screenshot it.
        setTextIsSelectable(true)
        movementMethod = ScrollingMovementMethod()
        setBackgroundColor(Color.parseColor("#11173A"))
        setPadding(dp(12), dp(12), dp(12), dp(12))
      }

    val scroll =
      ScrollView(this).apply {
        // Height 0 with weight 1 makes the scroll area take all space left between the hint and
        // the button.
        layoutParams =
          LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f,
          )
        addView(reportView)
      }

    val close =
      Button(this).apply {
        text = "إغلاق"
        setOnClickListener {
          // Delete failures are swallowed, so the report may show again on the next launch.
          CrashReporter.clearPending(this@CrashViewerActivity)
          finish()
        }
      }

    root.addView(title)
    root.addView(hint)
    root.addView(scroll)
    root.addView(
      close,
      LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dp(14) },
    )

    setContentView(root)
  }

  companion object {
    /** Opens this viewer over `activity` if the last launch recorded a native
     *  crash. */
    fun showIfPending(activity: Activity) {
      try {
        // Reads the crash file on the caller's thread, which is the UI thread when called from
        // onCreate.
        if (CrashReporter.pendingReport(activity) != null) {
          val intent = Intent(activity, CrashViewerActivity::class.java)
          activity.startActivity(intent)
        }
      } catch (_: Throwable) {
        // never block normal launch on the viewer
      }
    }
  }
}
