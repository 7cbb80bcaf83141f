/*
 * Declares one Preferences DataStore, stored in the moxo_shared_data file, as an extension
 * property on every Context.
 */
package com.belrazo.mepsdk.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "moxo_shared_data"
)
