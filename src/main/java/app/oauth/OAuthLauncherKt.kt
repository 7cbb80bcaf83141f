/*
 * Registers an activity-result launcher on a Fragment and turns what the launched screen returns
 * into callbacks. A RESULT_OK carrying data has its "auth_result" extra read and passed to
 * onResult. A RESULT_OK without data calls onError with code 2083. Any other result code is only
 * logged as a cancel, and neither callback runs.
 */
package app.oauth

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.belrazo.mepsdk.auth.AuthResult
import com.belrazo.util.Log

/**
 * Like any registerForActivityResult call, this must happen before the fragment reaches the
 * STARTED state.
 */
fun Fragment.registerAuthLauncher(
    onResult: ((AuthResult?) -> Unit)?,
    onError: ((Int, String) -> Unit)?
): ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    handleAuthResult(onError, onResult, result)
}


/**
 * Handles the result returned by the central authentication page
 *
 * @param result result
 */
private fun handleAuthResult(
    onError: ((Int, String) -> Unit)?,
    onResult: ((AuthResult?) -> Unit)?,
    result: ActivityResult
) {
    Log.d("OAuthViewModel", "getCentralAuthResult: result=$result")

    if (result.resultCode == Activity.RESULT_OK) {
        if (result.data != null) {
            val authResult =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 the typed overload returns null when the extra is missing or of
                    // another class.
                    result.data!!.getParcelableExtra("auth_result", AuthResult::class.java)
                } else {
                    // Older releases use the untyped call, and the safe cast turns a wrong type
                    // into null.
                    result.data!!.getParcelableExtra<Parcelable>("auth_result") as? AuthResult
                }
            // The value passed on can be null, so onResult has to handle a missing result.
            onResult?.invoke(authResult)
        } else {
            // 无成功的授权
            onError?.invoke(2083, "Authentication failed")
        }
    } else {
        // User canceled
        Log.w("OAuthViewModel", "getCentralAuthResult: canceled")
    }

}
