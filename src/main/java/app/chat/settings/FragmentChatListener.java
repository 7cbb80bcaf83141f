/*
 * Adds a Fragment accessor to the ChatEntityListener loaders.
 */
package app.chat.settings;

import androidx.fragment.app.Fragment;

public interface FragmentChatListener extends ChatEntityListener {

    Fragment getFragment();

}
