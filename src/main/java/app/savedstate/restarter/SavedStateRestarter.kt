/*
 * Wraps a SavedStateRegistryController for a SavedStateOwner and enforces lifecycle order: attach
 * while the owner is INITIALIZED, restore before it reaches STARTED, and save at any time.
 * performRestore attaches on its own when performAttach has not run.
 */
package app.savedstate.restarter

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController

class SavedStateRestarter private constructor(private val owner: SavedStateOwner) {
    private val controller = SavedStateRegistryController.create(owner)
    /**
     * Set by performAttach, so it records attachment and lets performRestore skip a second attach.
     */
    private var restored = false

    val savedStateRegistry: SavedStateRegistry
        get() = controller.savedStateRegistry

    fun performAttach() {
        val lifecycle = owner.lifecycle
        // Attaching is allowed only while the owner is still INITIALIZED, so the controller sees
        // the whole lifecycle from its start.
        if (lifecycle.currentState != Lifecycle.State.INITIALIZED) {
            throw IllegalStateException("Restarter must be created only during owner's initialization stage")
        }
        controller.performAttach()
        restored = true
    }

    fun performRestore(savedState: Bundle?) {
        if (!restored) {
            performAttach()
        }
        val lifecycle = owner.lifecycle
        // Restoring is rejected once the owner is STARTED or RESUMED.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            throw IllegalStateException(
                "performRestore cannot be called when owner is ${lifecycle.currentState}"
            )
        }
        controller.performRestore(savedState)
    }

    fun performSave(outBundle: Bundle) {
        controller.performSave(outBundle)
    }

    companion object Factory {
        @JvmStatic
        fun create(owner: SavedStateOwner): SavedStateRestarter {
            return SavedStateRestarter(owner)
        }
    }
}
