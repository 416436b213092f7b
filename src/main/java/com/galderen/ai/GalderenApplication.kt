/*
 * Declares the Hilt-enabled application class and installs MultiDex as soon as the base context is
 * attached, after the superclass attaches it. onCreate only calls the superclass.
 */
package com.galderen.ai

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class GalderenApplication : Hilt_GalderenApplication() {
    
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // 启用MultiDex，解决大型应用的方法数限制问题
        MultiDex.install(this)
    }
    
    override fun onCreate() {
        super.onCreate()
    }
}
