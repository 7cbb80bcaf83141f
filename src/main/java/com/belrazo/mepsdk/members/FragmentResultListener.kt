/*
 * Single-method callback receiving a Fragment together with a request key string.
 */
package com.belrazo.mepsdk.members

import androidx.fragment.app.Fragment

interface FragmentResultListener {
    fun onFragmentResult(fragment: Fragment, requestKey: String)
}
