package com.sollavan.app.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** 用户偏好的 DataStore 文件。 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_prefs")
