package com.belrazo.mepsdk.datastore

/**
 * The app's preferences store, as the view models that keep one hold it (MXDataStoreImpl).
 */
interface MXDataStore
