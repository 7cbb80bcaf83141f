package app.savedstate.restarter

import androidx.savedstate.SavedStateRegistryOwner

/**
 * Owners are lifecycle owners with a saved state registry, so the restarter can check and observe
 * their state.
 */
interface SavedStateOwner : SavedStateRegistryOwner
