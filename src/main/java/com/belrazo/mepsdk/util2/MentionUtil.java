/*
 * Highlights @mentions in a SpannableStringBuilder using team names plus the current user's
 * display name. A static map from team id to "@" plus name is filled by a team subscription that
 * highlightMentions starts on first use, and its listener keeps the map current through add,
 * update and delete events. clearMentions empties the map and ends the subscription. The map and
 * interactor are static and shared by every caller, and applyMentionStyle adds spans to the given
 * builder in place.
 */
package com.belrazo.mepsdk.util2;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import app.ApplicationDelegate;
import app.branding.OrgBranding;
import app.resources.ColorRes;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.BinderQueryInteractor2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionUtil {

    /**
     * Team id to "@" plus team name; written by the subscription callbacks and read by
     * highlightMentions.
     */
    private static HashMap<String, String> mentionNames = new HashMap<>();

    /**
     * Non-null once a subscription has started, which stops highlightMentions from subscribing
     * again even while the map is still empty.
     */
    private static UserTeamsInteractorImpl teamsInteractor;

    public static SpannableStringBuilder highlightMentions(SpannableStringBuilder spannableStringBuilder, ViewStyle style ) {
        // Subscribes only on the first call after start or after clearMentions; a failed subscribe
        // is only logged and is not retried until clearMentions runs.
        if (mentionNames.isEmpty() && teamsInteractor == null) {
            UserTeamsInteractorImpl userTeamsInteractor = new UserTeamsInteractorImpl();
            teamsInteractor = userTeamsInteractor;

            BinderQueryInteractor2.BinderListListener listListener = new BinderQueryInteractor2.BinderListListener() {
                @Override
                public void onTeamsAdded(Collection<UserTeam> userTeams) {
                    for (UserTeam userTeam : userTeams) {
                        mentionNames.put(userTeam.getId(), "@" + userTeam.getName());
                    }
                }

                @Override
                public void onTeamsUpdated(Collection<UserTeam> userTeams) {
                    // Only teams already in the map are renamed; an update for an unknown id is
                    // ignored.
                    for (UserTeam userTeam : userTeams) {
                        if (mentionNames.keySet().contains(userTeam.getId())) {
                            mentionNames.remove(userTeam.getId());
                            mentionNames.put(userTeam.getId(), "@" + userTeam.getName());
                        }
                    }
                }

                @Override
                public void onTeamsDeleted(Collection<UserTeam> userTeams) {
                    for (UserTeam userTeam : userTeams) {
                        mentionNames.remove(userTeam.getId());
                    }
                }
            };
            userTeamsInteractor.setListener(listListener);
            Callback<Collection<UserTeam>> callback = new Callback<Collection<UserTeam>>() {
                @Override
                public void onSuccess(Collection<UserTeam> userTeams) {
                    if (userTeams != null) {
                        for (UserTeam userTeam : userTeams) {
                            mentionNames.put(userTeam.getId(), "@" + userTeam.getName());
                        }
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e("MentionMeUtil", "subscribe errorCode={}, message={}", errorCode, message);
                }
            };

            // The map is read after subscribe returns, so this call highlights only names present
            // by then; names that arrive later apply from the next call.
            userTeamsInteractor.subscribe(callback);
        }

        // Copies the values so the loop below is unaffected by later changes to the map.
        List<String> names = new ArrayList<>(mentionNames.values());
        return applyMentionStyle(spannableStringBuilder, style, names);
    }

    private static SpannableStringBuilder applyMentionStyle(SpannableStringBuilder spannableStringBuilder, ViewStyle style, List<String> names) {
        User2 user = MyProfileInteractorImpl.getInstance().getMyProfile();
        // A local copy, so adding the self name leaves the caller's list and the static map
        // untouched.
        ArrayList<String> mentionNames = new ArrayList<String>(names);
        // getMyProfile must return a user here; the self name gets the same styling as team names.
        String selfName = "@" + user.getDisplayName();
        mentionNames.add(selfName);
        for (String name : mentionNames) {
            String searchStr = spannableStringBuilder.toString();
            ArrayList<Integer> start = new ArrayList<>();
            ArrayList<Integer> end = new ArrayList<>();
            // Pattern.quote makes the name literal, so dots or brackets in a team name are not
            // read as regex syntax; matching ignores case.
            Pattern pattern = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(searchStr);
            int index = 0;
            // All offsets are collected first: "@Ann" in "hi @ann and @ANN" gives 3 to 7 and 12 to
            // 16. Spans do not change the text, so offsets from searchStr stay valid for later
            // names.
            while (matcher.find()) {
                start.add(matcher.start());
                end.add(matcher.end());
                index = index + 1;
            }
            // Overlapping names such as "@Ann" and "@Anna" both get spans over the shared text;
            // styles other than the two below add nothing.
            for (int i = 0; i < index; i++) {
                if (style == ViewStyle.BRANDING_BACKGROUND) {
                    // The branding style sets both a background in the branding color and the
                    // mention text color.
                    spannableStringBuilder.setSpan(new BackgroundColorSpan(OrgBranding.getInstance().getBrandingColor()), start.get(i), end.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(ApplicationDelegate.getColor2(ColorRes.mentionTextColor)), start.get(i), end.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (style == ViewStyle.BOLD) {
                    spannableStringBuilder.setSpan(new CustomTypefaceSpan(Typeface.create("sans-serif-medium", Typeface.BOLD)), start.get(i), end.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannableStringBuilder;
    }

    /**
     * Empties the cache and ends the subscription, so the next highlightMentions call subscribes
     * again.
     */
    public static void clearMentions() {
        mentionNames.clear();
        if (teamsInteractor != null) {
            teamsInteractor.unsubscribe();
        }
        teamsInteractor = null;
    }
}
