/*
 * Builds one MainViewModel from the application object, then hands the view model and the
 * application to HomeScreen inside the app theme.
 */
package com.sollavan.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sollavan.app.ui.screens.HomeScreen
import com.sollavan.app.ui.theme.SollaVanTheme
import com.sollavan.app.ui.viewmodel.MainViewModel

/** 启动页：在 SollaVanTheme 中显示 HomeScreen。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = SollaVanApplication.from(application)
        val factory = viewModelFactory { initializer { MainViewModel(app) } }
        // ViewModelProvider returns the MainViewModel already held for this activity after a
        // configuration change, so the factory runs only when none exists yet.
        val vm = ViewModelProvider(this, factory)[MainViewModel::class.java]
        setContent { SollaVanTheme { HomeScreen(vm, app) } }
    }
}
