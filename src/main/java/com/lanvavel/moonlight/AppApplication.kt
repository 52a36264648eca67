/*
 * Sets up the process when it starts. It records the application in a static field, then registers
 * with Koin the PlayerData, AppManager and LocaleManager singletons shared across the app, plus
 * the view models that screens obtain by delegation. Finally it reloads ApiService and gives it
 * the key pair used to sign requests. Koin has to be started here, before any activity injects
 * from it.
 */
package com.lanvavel.moonlight

import android.app.Application
import com.lanvavel.moonlight.managers.AppManager
import com.lanvavel.moonlight.managers.LocaleManager
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.viewmodels.BankTransactionViewModel
import com.lanvavel.moonlight.models.viewmodels.FacebookViewModel
import com.lanvavel.moonlight.models.viewmodels.MarketingViewModel
import com.lanvavel.moonlight.models.viewmodels.SessionViewModel
import com.lanvavel.moonlight.models.viewmodels.StoryViewModel
import com.lanvavel.moonlight.models.viewmodels.UserViewModel
import com.lanvavel.moonlight.models.viewmodels.VampireBirthdayViewModel
import com.lanvavel.moonlight.services.api.ApiService
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

class AppApplication : Application() {
    companion object {
        /**
         * JvmField exposes instance to Java callers as a plain static field; it stays null until
         * onCreate runs.
         */
        @JvmField
        var instance: AppApplication? = null

        fun getInstance() = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        startKoin {
            androidContext(this@AppApplication)
            modules(module {
                // single keeps one instance for the whole process, so every screen that injects
                // PlayerData sees the same session.
                single { PlayerData() }
                single { AppManager(androidContext()) }
                single { LocaleManager(androidContext()) }
                // Each viewModel entry gives one instance per ViewModelStore owner, and that
                // instance survives configuration changes.
                viewModel { SessionViewModel() }
                viewModel { StoryViewModel() }
                viewModel { UserViewModel() }
                viewModel { FacebookViewModel() }
                viewModel { BankTransactionViewModel() }
                viewModel { MarketingViewModel() }
                viewModel { VampireBirthdayViewModel() }
            })
        }
        ApiService.reloadService(this)
        // A returning player signs his requests with the keys LoginActivity saved.
        val prefs = getSharedPreferences(Config.PREF_NAME, MODE_PRIVATE)
        // When no keys were saved, both values fall back to the anonymous pair, so requests on a
        // first launch are still signed.
        ApiService.publicKey = prefs.getString(Config.publicKey, null) ?: Config.PUBLIC_KEY_ANONYMOUS
        ApiService.privateKey = prefs.getString(Config.privateKey, null) ?: Config.PRIVATE_KEY_ANONYMOUS
    }
}
