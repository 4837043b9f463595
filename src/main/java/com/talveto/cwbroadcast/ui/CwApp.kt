/*
 * Application subclass that stores itself in a static instance, shares one main-thread coroutine
 * scope, and loads TelegraphCode on the IO dispatcher at startup.
 */
package com.talveto.cwbroadcast.ui

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.talveto.cwbroadcast.core.TelegraphCode
import com.talveto.cwbroadcast.core.TrialGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CwApp : Application() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: CwApp
            private set

        /**
         * SupervisorJob stops one failing child from cancelling its sibling jobs.
         */
        val appScope: CoroutineScope by lazy {
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        }

        fun ctx(): Context = instance.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // 预加载电码表（后台线程，不阻塞 UI）
        appScope.launch(Dispatchers.IO) {
            TelegraphCode.load(this@CwApp)
        }
    }

    /**
     * Passes this context with fixed arguments to TrialGuard.check.
     */
    fun checkTrial(): TrialGuard.Result =
        TrialGuard.check(this, "2026-10-24", 7)
}
