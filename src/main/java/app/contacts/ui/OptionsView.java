/*
 * Contract for an options screen: the host sets search text, option visibility and loading state,
 * and the listener gets contact picks, collapse requests and create clicks.
 */
package app.contacts.ui;

import android.view.View;

import com.belrazo.mepsdk.contact2.ContactInfo;

public interface OptionsView {

    void setSearchText(String text);

    void setOptionsVisible(boolean visible);

    void setLoading(boolean loading);

    interface OptionsListener {

        void onContactSelected(ContactInfo contact);

        void collapseActionView();

        void onCreateProjectClick(View v);

        void onCreateSocialClick(View v);

    }
}
