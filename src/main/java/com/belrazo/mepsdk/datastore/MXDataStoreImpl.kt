/*
 * Reads stored SSO options from the shared Preferences DataStore. Two keys hold a string and its
 * update time. readSSOOptionSync takes both from the first emitted snapshot and passes them to
 * SsoHelper.parseSsoOptions to build an SsoOption, blocking its caller meanwhile.
 */
package com.belrazo.mepsdk.datastore

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import app.ApplicationDelegate
import com.belrazo.binder.model.entity.SsoOption
import com.belrazo.mepsdk.helpers.SsoHelper
import com.belrazo.util.Log
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

class MXDataStoreImpl(application: Application) : MXDataStore {
    private val dataStore: DataStore<Preferences> = application.applicationContext.dataStore

    private object DataStoreKeys {
        val idpsKey = stringPreferencesKey("moxo_idps")
        val updateTimeKey = longPreferencesKey("moxo_idps_update_time")
    }

    companion object {
        /**
         * Blocking call
         */
        @JvmStatic
        fun readSSOOptionSync(): SsoOption {
            Log.v("MXDataStoreImpl", "readSSOOptionSync()")
            // runBlocking holds the calling thread until first() has taken one snapshot and
            // cancelled the flow.
            return runBlocking {
                val appContext =
                    ApplicationDelegate.getInstance().application.applicationContext
                // The companion has no instance, so it reaches the store through the application
                // context from ApplicationDelegate.
                return@runBlocking appContext.dataStore.data
                    .catch {
                        // A read IOException yields empty preferences, so parsing receives the
                        // defaults below. Any other error is rethrown to the caller.
                        if (it is IOException) {
                            emit(emptyPreferences())
                        } else {
                            throw it
                        }
                    }.map { preferences ->
                        val json = preferences[DataStoreKeys.idpsKey] ?: ""
                        val updateTime = preferences[DataStoreKeys.updateTimeKey] ?: 0L
                        SsoHelper.parseSsoOptions(json, updateTime)
                    }.first()
            }
        }
    }
}
