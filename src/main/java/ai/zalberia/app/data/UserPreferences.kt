/*
 * Declares one app-wide Preferences DataStore named user_prefs that any Context can reach.
 */
package ai.zalberia.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val USER_PREFS = "user_prefs"

/**
 * The delegate keeps a single instance for each process.
 */
val Context.userPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = USER_PREFS)
