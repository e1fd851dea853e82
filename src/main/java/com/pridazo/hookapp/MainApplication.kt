/*
 * At app start, installs the crash handler, then sends any saved report.
 */
package com.pridazo.hookapp

import android.app.Application

class MainApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    CrashReporter.install(this)
    CrashReporter.uploadPending(this)
  }
}
