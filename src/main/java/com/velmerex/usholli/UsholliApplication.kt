package com.velmerex.usholli

import android.app.Application

/**
 * The application named in the manifest; app.core.context and the code that has no context of its
 * own reach it through [app].
 */
class UsholliApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Reading app before this line runs throws UninitializedPropertyAccessException.
        app = this
    }

    companion object {
        lateinit var app: UsholliApplication
    }
}
