package com.evronia.clone

import android.app.Application
import top.niunaijun.blackbox.BlackBoxCore

/** Hands the virtualization engine the app's context at start. */
class CloneApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        BlackBoxCore.get().attach(this)
    }
}
