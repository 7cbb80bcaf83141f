/*
 * Resolves an organisation's branding for the app: colours, the client and internal terms, and
 * word-replacement maps, all read as tags from a BrandingInteractor, with resource colours and
 * fixed strings as fallbacks. A single instance, reached through getInstance, is prepared by
 * restoreState, which reads the disable flag and reloads word maps saved in local storage. start
 * then creates the interactor and parses the four wording tags into maps that are written back to
 * local storage. getBrandingColor honours a FeatureFlags override first, and the colour getters
 * otherwise try tags before resource defaults, skipping tags when usesDefaultBranding holds.
 * getThemeRes maps the branding colour to the nearest built-in light and dark theme styles by
 * comparing derived primary and container colours against the two tables, and clearCache empties
 * the interactor and maps and forces the next load to re-parse.
 */
package app.branding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.resources.ClientInternal;
import app.resources.ColorRes;
import app.resources.FeatureFlags;
import app.res.StyleIds;
import app.feature.MeetFeatureConfig;
import app.theme.ThemeColors;

import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.model.interactor.BrandingInteractor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Until start runs, interactor is null and every getter returns its built-in fallback.
 * restoreState should precede start so the disable flag and restored word maps are in place when
 * start parses the tags.
 */
public class OrgBranding {
    private static final String TAG = "OrgBranding";

    // {theme style, primary color, primary container color} for the light themes.
    private static final int[][] lightThemes = {{StyleIds.lightTheme1, -6799263, -9758}, {StyleIds.lightTheme2, -5104030, -9758},
            {StyleIds.lightTheme3, -4652957, -9758}, {StyleIds.lightTheme4, -5819058, -9763}, {StyleIds.lightTheme5, -4712376, -9763},
            {StyleIds.lightTheme6, -4325318, -9509}, {StyleIds.lightTheme7, -5296844, -9512}, {StyleIds.lightTheme8, -4581845, -9512},
            {StyleIds.lightTheme9, -6536646, -9514}, {StyleIds.lightTheme10, -4194282, -9514}, {StyleIds.lightTheme11, -5035495, -9516},
            {StyleIds.lightTheme12, -4580352, -9517}, {StyleIds.lightTheme13, -6275041, -9264}, {StyleIds.lightTheme14, -5687552, -9265},
            {StyleIds.lightTheme15, -6928120, -9272}, {StyleIds.lightTheme16, -8104960, -8778}, {StyleIds.lightTheme17, -8890112, -8291},
            {StyleIds.lightTheme18, -9348096, -7813}, {StyleIds.lightTheme19, -9544192, -7587}, {StyleIds.lightTheme20, -9740544, -203970},
            {StyleIds.lightTheme21, -9740544, -72928}, {StyleIds.lightTheme22, -10264320, -1316754}, {StyleIds.lightTheme23, -10460672, -1578413},
            {StyleIds.lightTheme24, -10591488, -1840095}, {StyleIds.lightTheme25, -11115264, -2560901}, {StyleIds.lightTheme26, -11115264, -2887618},
            {StyleIds.lightTheme27, -11311872, -3018913}, {StyleIds.lightTheme28, -11311872, -3411423}, {StyleIds.lightTheme29, -12032000, -4590269},
            {StyleIds.lightTheme30, -12031985, -3608439}, {StyleIds.lightTheme31, -12293888, -4263056}, {StyleIds.lightTheme32, -12293888, -5572319},
            {StyleIds.lightTheme33, -13014528, -5899945}, {StyleIds.lightTheme34, -13473024, -5245315}, {StyleIds.lightTheme35, -13473024, -7340737},
            {StyleIds.lightTheme36, -13473024, -7995871}, {StyleIds.lightTheme37, -13014498, -4590954}, {StyleIds.lightTheme38, -14848768, -6489735},
            {StyleIds.lightTheme39, -14848768, -8389035}, {StyleIds.lightTheme40, -16421376, -7799696}, {StyleIds.lightTheme41, -15307494, -6228077},
            {StyleIds.lightTheme42, -16749039, -7275900}, {StyleIds.lightTheme43, -16749039, -9109652}, {StyleIds.lightTheme44, -14259157, -5573212},
            {StyleIds.lightTheme45, -16749019, -7210601}, {StyleIds.lightTheme46, -16749019, -9568383}, {StyleIds.lightTheme47, -15766219, -6293841},
            {StyleIds.lightTheme48, -16749258, -8324188}, {StyleIds.lightTheme49, -16749258, -10420328}, {StyleIds.lightTheme50, -16749245, -7145540},
            {StyleIds.lightTheme51, -16749499, -9372489}, {StyleIds.lightTheme52, -16749499, -11599952}, {StyleIds.lightTheme53, -16749488, -10945081},
            {StyleIds.lightTheme54, -16749488, -13238331}, {StyleIds.lightTheme55, -16749486, -8193841}, {StyleIds.lightTheme56, -16749731, -10880033},
            {StyleIds.lightTheme57, -16749731, -13369888}, {StyleIds.lightTheme58, -16749729, -9045789}, {StyleIds.lightTheme59, -16749974, -10749704},
            {StyleIds.lightTheme60, -16749975, -13304839}, {StyleIds.lightTheme61, -16750225, -8915457}, {StyleIds.lightTheme62, -16750221, -7147009},
            {StyleIds.lightTheme63, -16750469, -5313281}, {StyleIds.lightTheme64, -16751221, -3807233}, {StyleIds.lightTheme65, -16424540, -3021569},
            {StyleIds.lightTheme66, -14655578, -2759681}, {StyleIds.lightTheme67, -16753982, -2563329}, {StyleIds.lightTheme68, -12887127, -2432257},
            {StyleIds.lightTheme69, -14657341, -2432257}, {StyleIds.lightTheme70, -16756764, -2301441}, {StyleIds.lightTheme71, -14725407, -2235905},
            {StyleIds.lightTheme72, -12757820, -2170369}, {StyleIds.lightTheme73, -14597634, -2105089}, {StyleIds.lightTheme74, -12891930, -2039553},
            {StyleIds.lightTheme75, -11184727, -1908737}, {StyleIds.lightTheme76, -12371713, -1908737}, {StyleIds.lightTheme77, -11450154, -1843201},
            {StyleIds.lightTheme78, -10401089, -1646849}, {StyleIds.lightTheme79, -10475009, -1646849}, {StyleIds.lightTheme80, -10143007, -1581313},
            {StyleIds.lightTheme81, -9100305, -1384961}, {StyleIds.lightTheme82, -9613663, -1254145}, {StyleIds.lightTheme83, -8962873, -1188609},
            {StyleIds.lightTheme84, -8060688, -1123329}, {StyleIds.lightTheme85, -8181290, -992257}, {StyleIds.lightTheme86, -8437586, -861441},
            {StyleIds.lightTheme87, -7012139, -599553}, {StyleIds.lightTheme88, -7264066, -468737}, {StyleIds.lightTheme89, -8435565, -403201},
            {StyleIds.lightTheme90, -7195231, -10498}, {StyleIds.lightTheme91, -6160198, -10499}, {StyleIds.lightTheme92, -6218328, -10504},
            {StyleIds.lightTheme93, -7519360, -10254}, {StyleIds.lightTheme94, -5504865, -10254}, {StyleIds.lightTheme95, -5759090, -10002},
            {StyleIds.lightTheme96, -6147718, -10006}, {StyleIds.lightTheme97, -5046140, -10006}};
    // {theme style, primary color, primary container color} for the dark themes.
    private static final int[][] darkThemes = {{StyleIds.darkTheme1, -20024, -8705719}, {StyleIds.darkTheme2, -20024, -7471030},
            {StyleIds.darkTheme3, -19780, -7922632}, {StyleIds.darkTheme4, -19782, -7274448}, {StyleIds.darkTheme5, -19538, -8508888},
            {StyleIds.darkTheme6, -19538, -7466726}, {StyleIds.darkTheme7, -19287, -7143419}, {StyleIds.darkTheme8, -19293, -8051958},
            {StyleIds.darkTheme9, -18799, -8834816}, {StyleIds.darkTheme10, -18566, -9618944}, {StyleIds.darkTheme11, -18080, -10142208},
            {StyleIds.darkTheme12, -17856, -10469120}, {StyleIds.darkTheme13, -17636, -10599936}, {StyleIds.darkTheme14, -1653687, -11123456},
            {StyleIds.darkTheme15, -1195512, -11123456}, {StyleIds.darkTheme16, -2438882, -11581440}, {StyleIds.darkTheme17, -3093676, -11843328},
            {StyleIds.darkTheme18, -2962632, -11777792}, {StyleIds.darkTheme19, -2831616, -11777792}, {StyleIds.darkTheme20, -4009955, -12236032},
            {StyleIds.darkTheme21, -4533695, -12563456}, {StyleIds.darkTheme22, -4730112, -12497920}, {StyleIds.darkTheme23, -4599451, -12694528},
            {StyleIds.darkTheme24, -5908707, -13021952}, {StyleIds.darkTheme25, -5778094, -13283840}, {StyleIds.darkTheme26, -6498048, -13218304},
            {StyleIds.darkTheme27, -6563526, -13480192}, {StyleIds.darkTheme28, -5712780, -13742336}, {StyleIds.darkTheme29, -7545826, -13742336},
            {StyleIds.darkTheme30, -8462848, -14004224}, {StyleIds.darkTheme31, -7022237, -14397184}, {StyleIds.darkTheme32, -8135357, -14397184},
            {StyleIds.darkTheme33, -10100450, -14855680}, {StyleIds.darkTheme34, -10558976, -14855680}, {StyleIds.darkTheme35, -6629760, -14921206},
            {StyleIds.darkTheme36, -10231494, -15445504}, {StyleIds.darkTheme37, -8004751, -16559360}, {StyleIds.darkTheme38, -9642153, -16559360},
            {StyleIds.darkTheme39, -11607238, -16559360}, {StyleIds.darkTheme40, -13703905, -16559360}, {StyleIds.darkTheme41, -15800832, -16559360},
            {StyleIds.darkTheme42, -13245377, -16755958}, {StyleIds.darkTheme43, -16718288, -16755958}, {StyleIds.darkTheme44, -7350134, -16428267},
            {StyleIds.darkTheme45, -10231959, -16755948}, {StyleIds.darkTheme46, -11738533, -16755949}, {StyleIds.darkTheme47, -15669944, -16755949},
            {StyleIds.darkTheme48, -8987522, -16755942}, {StyleIds.darkTheme49, -13900707, -16755942}, {StyleIds.darkTheme50, -16718492, -16755937},
            {StyleIds.darkTheme51, -11673221, -16755933}, {StyleIds.darkTheme52, -8332904, -16756184}, {StyleIds.darkTheme53, -10232181, -16756184},
            {StyleIds.darkTheme54, -13835396, -16756185}, {StyleIds.darkTheme55, -16718976, -16756181}, {StyleIds.darkTheme56, -11542628, -16756173},
            {StyleIds.darkTheme57, -13835880, -16756173}, {StyleIds.darkTheme58, -9446488, -16756170}, {StyleIds.darkTheme59, -16719205, -16756171},
            {StyleIds.darkTheme60, -11477578, -16756417}, {StyleIds.darkTheme61, -13770828, -16756417}, {StyleIds.darkTheme62, -16719692, -16756417},
            {StyleIds.darkTheme63, -11478064, -16756661}, {StyleIds.darkTheme64, -13705778, -16756662}, {StyleIds.darkTheme65, -16720177, -16756662},
            {StyleIds.darkTheme66, -16720920, -16756908}, {StyleIds.darkTheme67, -13640983, -16756907}, {StyleIds.darkTheme68, -11609878, -16756905},
            {StyleIds.darkTheme69, -10562307, -16757407}, {StyleIds.darkTheme70, -8728321, -16757656}, {StyleIds.darkTheme71, -7090945, -16757900},
            {StyleIds.darkTheme72, -5781249, -16758904}, {StyleIds.darkTheme73, -5191937, -15055985}, {StyleIds.darkTheme74, -5061121, -16760672},
            {StyleIds.darkTheme75, -4668161, -16762950}, {StyleIds.darkTheme76, -4537345, -14665045}, {StyleIds.darkTheme77, -4406273, -13418608},
            {StyleIds.darkTheme78, -4406529, -16701484}, {StyleIds.darkTheme79, -4144641, -14343470}, {StyleIds.darkTheme80, -4144641, -15400724},
            {StyleIds.darkTheme81, -3882753, -12831575}, {StyleIds.darkTheme82, -3882753, -13565724}, {StyleIds.darkTheme83, -3620865, -12378170},
            {StyleIds.darkTheme84, -3424513, -11978356}, {StyleIds.darkTheme85, -3490049, -12058410}, {StyleIds.darkTheme86, -3031809, -11326302},
            {StyleIds.darkTheme87, -2900993, -10876990}, {StyleIds.darkTheme88, -2311937, -10800252}, {StyleIds.darkTheme89, -2311937, -10216794},
            {StyleIds.darkTheme90, -2115585, -9830223}, {StyleIds.darkTheme91, -1526785, -9821298}, {StyleIds.darkTheme92, -1134337, -9043813},
            {StyleIds.darkTheme93, -937985, -10014857}, {StyleIds.darkTheme94, -349185, -8972409}, {StyleIds.darkTheme95, -21771, -8388478},
            {StyleIds.darkTheme96, -21521, -9426071}, {StyleIds.darkTheme97, -21269, -8514189}, {StyleIds.darkTheme98, -20771, -7864215},
            {StyleIds.darkTheme99, -20775, -8316065}};

    /**
     * Null until start creates it; each read site checks for null first and otherwise uses the
     * built-in fallback.
     */
    private BrandingInteractor interactor;

    /**
     * Last colour resolved by getBrandingColor. It starts at 0, which is also the fallback passed
     * to parseColorOrDefault, so a tag that fails to parse before any good one yields 0,
     * Color.TRANSPARENT. A change in this value is what triggers the write to local storage.
     */
    private int brandingColor;
    private String clientTerm;
    /**
     * Set from FlagManager in restoreState and false until then. While true, the wording loaders
     * and term getters skip the interactor, and so do the colour getters through
     * usesDefaultBranding.
     */
    private boolean customBrandingDisabled;
    // true - the wording need reload.
    private boolean forceReload;
    /**
     * Raw tag text last parsed into the matching map, one field per wording tag; comparing against
     * it lets each loader skip re-parsing unchanged text.
     */
    private String lastBinderWording;
    private String lastBindersWording;
    private String lastMeetingWording;
    private String lastMeetWording;

    /**
     * Used until getThemeRes first runs theme matching.
     */
    private int lightThemeRes = StyleIds.lightTheme1;
    private int darkThemeRes = StyleIds.darkTheme1;

    // The Incoming/Outgoing chat bubble background color.
    private int incomingBgColor = ApplicationDelegate.getColor2(ColorRes.incomingMessageBackground);
    private int outgoingBgColor = ApplicationDelegate.getColor2(ColorRes.outgoingMessageBackground);

    // Cache for the source and replacement.
    private Map<String, String> binderWording = new HashMap<>();
    private Map<String, String> bindersWording = new HashMap<>();
    private Map<String, String> meetWording = new HashMap<>();
    private Map<String, String> meetingWording = new HashMap<>();

    /**
     * Primary colour the theme styles were last matched against. -1 is the same int as opaque
     * white (0xFFFFFFFF), so it cannot mark "never matched"; themeResMatched does that instead.
     */
    private int lastPrimaryColor = -1;
    private boolean themeResMatched;

    /**
     * Each loader reads its own tag, updates its own map and last-text field, and saves its own
     * preference key, so no loader depends on another having run.
     */
    private void loadWording() {
        loadBinderWording(); //Binder
        loadBindersWording(); //Binders
        loadMeetWording(); //Meet
        loadMeetingWording(); //Meeting
    }

    private void loadMeetWording() {
        // The tag is read only when custom branding is on and start has created the interactor.
        // Otherwise tagValue is null, the parse block is skipped, and whatever the map already
        // holds, such as entries restored from local storage, is kept.
        String tagValue =
                customBrandingDisabled || interactor == null
                        ? null
                        : interactor.getString("W_Meet", "");
        Log.d(TAG, "loadMeetWording(), tag value: {}", tagValue);
        // Re-parses only for non-empty text that differs from the last parsed text, or when
        // clearCache has set forceReload. Example: the same tag text seen on two calls in a row is
        // parsed once, and the second call goes straight to the save step.
        if (!TextUtils.isEmpty(tagValue)
                && (!TextUtils.equals(tagValue, lastMeetWording) || forceReload)) {
            // Recorded before parsing, so text that throws JSONException is not retried on the
            // next call unless forceReload is set.
            lastMeetWording = tagValue;
            // Cleared first so keys dropped from the new tag do not survive from the previous one;
            // if parsing then fails, the map stays empty.
            meetWording.clear();
            try {
                JSONObject json = new JSONObject(tagValue);

                Iterator<String> iter = json.keys();
                if(iter != null) {
                    while (iter.hasNext()) {
                        String source = iter.next();
                        // optString turns a non-string value into its string form, so a number or
                        // boolean replacement is stored as text rather than rejected.
                        String replacement = json.optString(source);
                        meetWording.put(source, replacement);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs on every call, not only after a parse, so any non-empty map, including one filled
        // by readWording, is written back under PREF_KEY_WORDING_MEET. An empty map writes nothing
        // and leaves the earlier saved value in place.
        if(!meetWording.isEmpty()) {
            JSONObject json = new JSONObject(meetWording);
            //write to local to restore when init orgBranding early next time.
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal("PREF_KEY_WORDING_MEET", json.toString());
        }
    }

    private void loadMeetingWording() {
        String tagValue =
                customBrandingDisabled || interactor == null
                        ? null
                        : interactor.getString("W_Meeting", "");
        Log.d(TAG, "loadMeetingWording(), tag value: {}", tagValue);
        // Same reload rule as loadMeetWording, for the "W_Meeting" tag.
        if (!TextUtils.isEmpty(tagValue)
                && (!TextUtils.equals(tagValue, lastMeetingWording) || forceReload)) {
            lastMeetingWording = tagValue;
            meetingWording.clear();
            try {
                JSONObject json = new JSONObject(tagValue);

                Iterator<String> iter = json.keys();
                if(iter != null) {
                    while (iter.hasNext()) {
                        String source = iter.next();
                        String replacement = json.optString(source);
                        meetingWording.put(source, replacement);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(!meetingWording.isEmpty()) {
            JSONObject json = new JSONObject(meetingWording);
            //write to local to restore when init orgBranding early next time.
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal("PREF_KEY_WORDING_MEETING", json.toString());
        }
    }

    private void restoreWordings() {
        // Each key fills the map that the matching loader saves under that same key, so wording
        // saved in an earlier run is available before start creates the interactor.
        readWording("PREF_KEY_WORDING_BINDER",binderWording);
        readWording("PREF_KEY_WORDING_BINDERS",bindersWording);
        readWording("PREF_KEY_WORDING_MEET",meetWording);
        readWording("PREF_KEY_WORDING_MEETING",meetingWording);
    }

    /**
     * Default branding applies when custom branding is disabled, or when the isTabletLayout check
     * passes and MeetFeatureConfig does not allow branding. Only the colour getters use this; the
     * term getters and wording loaders check customBrandingDisabled alone.
     */
    private boolean usesDefaultBranding() {
        return customBrandingDisabled
                || (isTabletLayout() && !MeetFeatureConfig.isBrandingAllowed());
    }

    /**
     * Distance between two pairs of colors, measured over their RGB channels.
     * @param rgb1 first color
     * @param lightNum color compared with the first color
     * @param rgb2 second color
     * @param darkNum color compared with the second color
     */
    private static double colorDistance(int rgb1, int lightNum, int rgb2, int darkNum) {
        // Each int is split into three 8-bit fields taken from bits 0-7, 8-15 and 16-23. The top
        // byte, alpha in an Android colour int, is masked away, so opacity never affects the
        // distance. Masking before shifting keeps every field in 0..255 even for negative ints.
        int r1 = (rgb1 & 0xFF);
        int g1 = (rgb1 & 0xFF00) >> 8;
        int b1 = (rgb1 & 0xFF0000) >> 16;
        int r2 = (lightNum & 0xFF);
        int g2 = (lightNum & 0xFF00) >> 8;
        int b2 = (lightNum & 0xFF0000) >> 16;

        int dr1 = r1 - r2;
        int dg1 = g1 - g2;
        int db1 = b1 - b2;

        int a1 = (rgb2 & 0xFF);
        int s1 = (rgb2 & 0xFF00) >> 8;
        int d1 = (rgb2 & 0xFF0000) >> 16;
        int a2 = (darkNum & 0xFF);
        int s2 = (darkNum & 0xFF00) >> 8;
        int d2 = (darkNum & 0xFF0000) >> 16;

        int da1 = a1 - a2;
        int ds1 = s1 - s2;
        int dd1 = d1 - d2;
        // Euclidean distance over six differences, three per pair, so both pairs weigh equally.
        // Example: rgb1 0xFF102030 against lightNum 0xFF000000, with an identical second pair,
        // gives sqrt(48*48 + 32*32 + 16*16) = sqrt(3584), about 59.9.
        return Math.sqrt(dr1*dr1+dg1*dg1+db1*db1+da1*da1+ds1*ds1+dd1*dd1);
    }

    private int parseColorOrDefault(String color, int defaultColor) {
        try {
            // Null or empty text skips parsing and returns defaultColor.
            if (!TextUtils.isEmpty(color)) {
                // The short form "#rgb" is widened by doubling each digit, so "#f0a" becomes
                // "#ff00aa". Any other text goes straight to Color.parseColor, which accepts
                // "#rrggbb", "#aarrggbb" and a set of colour names.
                if(color.startsWith("#") && color.length() == 4) {
                    StringBuffer colorSB = new StringBuffer("#");
                    colorSB.append(color.substring(1,2));
                    colorSB.append(color.substring(1,2));
                    colorSB.append(color.substring(2,3));
                    colorSB.append(color.substring(2,3));
                    colorSB.append(color.substring(3,4));
                    colorSB.append(color.substring(3,4));
                    return Color.parseColor(colorSB.toString());
                }
                return Color.parseColor(color);
            }
        } catch (IllegalArgumentException e) {
            // Color.parseColor throws IllegalArgumentException for text it cannot read, including
            // a widened short form such as "#xyz" becoming "#xxyyzz". The error is logged and
            // defaultColor is returned.
            Log.e(TAG, "parseColor: unknownColor {}", color, e);
        }
        return defaultColor;
    }

    private void updateDarkThemeRes(int brandingColor) {
        // ThemeColors derives a dark-mode primary and primary-container colour from the branding
        // colour, and both are compared with each darkThemes row.
        ThemeColors
                defaultHSV = ThemeColors.forDarkMode(brandingColor);
        int minDistRes = -1;
        double minDist = Double.MAX_VALUE;
        // Nearest-neighbour search over rows of {style, primary, container}; the strict < keeps
        // the earlier row on a tie. The table is non-empty and every distance is finite, so the
        // first row always beats Double.MAX_VALUE and minDistRes never stays -1.
        for (int[] dark : darkThemes) {
            double distance = colorDistance(defaultHSV.getPrimary(), dark[1], defaultHSV.getPrimaryContainer(), dark[2]);
            if(distance < minDist) {
                minDist = distance;
                minDistRes = dark[0];
            }
        }
        darkThemeRes = minDistRes;
        Log.d(TAG, "updateThemeResDark: minDist={}, themeName={}", minDist, ClientInternal.getApplication().getResources().getResourceName(minDistRes));
    }

    private void readWording(String key, Map<String, String> wording) {
        if(wording != null) {
            // Reads the JSON text a load*Wording call saved under key; empty or absent text leaves
            // the map untouched.
            String defaultBinderWording = ApplicationDelegate.getInstance().readOrgBrandingFromLocal(key);
            if (!TextUtils.isEmpty(defaultBinderWording)) {
                try {
                    JSONObject json = new JSONObject(defaultBinderWording);
                    Iterator<String> iter = json.keys();
                    // Entries are added with put and the map is not cleared, so restored keys
                    // merge with any already present. On a JSONException the error is logged, and
                    // entries added before it stay in the map.
                    while (iter.hasNext()) {
                        String source = iter.next();
                        String replacement = json.getString(source);
                        wording.put(source, replacement);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "readWording error for key {}", key, e);
                }
            }
        }
    }

    public int getDefaultForegroundColor() {
        // Fallback foreground colour; Color.TRANSPARENT is 0.
        return Color.TRANSPARENT;
    }

    public ColorFilter getColorFilter() {
        // Returns null, so callers that apply this filter must accept null.
        return null;
    }

    public ColorFilter getOverlayFilter() {
        return null;
    }

    private Integer getStoredPrimaryColor() {
        // Returns the FeatureFlags primary colour override when one is set, otherwise null, in
        // which case getBrandingColor goes on to the tags.
        if((FeatureFlags.getPrimaryColorOverride()) != null) {
            return FeatureFlags.getPrimaryColorOverride();
        }
        return null;
    }

    private void updateLightThemeRes(int brandingColor) {
        // Light-mode counterpart of updateDarkThemeRes: the same distance search over lightThemes,
        // using ThemeColors' light-mode primary and container colours.
        ThemeColors
                defaultHSV = ThemeColors.forLightMode(brandingColor);
        int minDistRes = -1;
        double minDist = Double.MAX_VALUE;
        for (int[] light : lightThemes) {
            double distance = colorDistance(defaultHSV.getPrimary(), light[1], defaultHSV.getPrimaryContainer(), light[2]);
            if(distance < minDist) {
                minDist = distance;
                minDistRes = light[0];
            }
        }
        lightThemeRes = minDistRes;
        Log.d(TAG, "updateThemeResLight: minDist={}, themeName={}", minDist, ClientInternal.getApplication().getResources().getResourceName(minDistRes));
    }

    public static OrgBranding getInstance() {
        // The holder class is initialised on first access, and the JVM runs class initialisation
        // once, so the instance is created lazily and only once. Construction also reads the two
        // chat bubble resource colours through ApplicationDelegate.
        return OrgBranding.InstanceHolder.instance;
    }

    private OrgBranding() {}

    private static class InstanceHolder {
        private static final OrgBranding instance = new OrgBranding();
    }

    private boolean isTabletLayout() {
        // Returns AndroidUtils.isSiteNameEnabled for the application context; within this class,
        // usesDefaultBranding is the only caller.
        return AndroidUtils.isSiteNameEnabled(ApplicationDelegate.getContext());
    }

    private void loadBinderWording() {
        final String tagValue =
                customBrandingDisabled || interactor == null
                        ? null
                        : interactor.getString("W_Binder", "");
        Log.d(TAG, "loadBinderWording(), tag value: {}", tagValue);
        // Same reload rule as loadMeetWording, for the "W_Binder" tag.
        if (!TextUtils.isEmpty(tagValue)
                && (!TextUtils.equals(tagValue, lastBinderWording) || forceReload)) {
            lastBinderWording = tagValue;
            binderWording.clear();
            try {
                JSONObject json = new JSONObject(tagValue);

                Iterator<String> iter = json.keys();
                if(iter != null) {
                    while (iter.hasNext()) {
                        String source = iter.next();
                        String replacement = json.optString(source);
                        binderWording.put(source, replacement);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Saved under PREF_KEY_WORDING_BINDER, the key restoreWordings reads back into
        // binderWording.
        if(!binderWording.isEmpty()) {
            JSONObject json = new JSONObject(binderWording);
            //write to local to restore when init orgBranding early next time.
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal("PREF_KEY_WORDING_BINDER",json.toString());
        }
    }

    private void loadBindersWording() {
        String tagValue =
                customBrandingDisabled || interactor == null
                        ? null
                        : interactor.getString("W_Binders", "");
        Log.d(TAG, "loadBindersWording(), tag value: {}", tagValue);
        // Same reload rule as loadMeetWording, for the "W_Binders" tag.
        if (!TextUtils.isEmpty(tagValue)
                && (!TextUtils.equals(tagValue, lastBindersWording) || forceReload)) {
            lastBindersWording = tagValue;
            bindersWording.clear();
            try {
                JSONObject json = new JSONObject(tagValue);

                Iterator<String> iter = json.keys();
                if(iter != null) {
                    while (iter.hasNext()) {
                        String source = iter.next();
                        String replacement = json.optString(source);
                        bindersWording.put(source, replacement);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(!bindersWording.isEmpty()) {
            JSONObject json = new JSONObject(bindersWording);
            //write to local to restore when init orgBranding early next time.
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal("PREF_KEY_WORDING_BINDERS", json.toString());
        }
    }

    public void initTerm() {
        // Called from restoreState; stores the app label in clientTerm.
        clientTerm = ApplicationDelegate.getAppLabel();
    }

    public int getThemeRes(Context context) {
        // getBrandingColor may write to local storage when the colour changed, so calling
        // getThemeRes can persist a new branding colour.
        int primaryColor = getBrandingColor();
        Log.d(TAG, "getThemeRes: oldPrimaryColor={}, newPrimaryColor={}", lastPrimaryColor, primaryColor);
        // Theme matching runs on the first call, and later only when the primary colour changed
        // since the last call.
        if(!themeResMatched || primaryColor != lastPrimaryColor) {
            themeResMatched = true;
            lastPrimaryColor = primaryColor;
            updateLightThemeRes(lastPrimaryColor);
            updateDarkThemeRes(lastPrimaryColor);
        }
        // Both styles were matched above, so a later switch between dark and light mode needs no
        // new search, only a different return.
        if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
            return darkThemeRes;
        }
        return lightThemeRes;
    }

    public void clearCache() {
        if (interactor != null) {
            interactor.clear();
        }
        // Only the in-memory maps are emptied. The copies saved in local storage stay, so a later
        // restoreWordings brings the old entries back.
        binderWording.clear();
        bindersWording.clear();
        meetWording.clear();
        meetingWording.clear();
        // The next load*Wording call re-parses even if the tag text matches the last seen text.
        forceReload = true;
    }

    public int getBrandingColor() {
        // Resolution order: the FeatureFlags override, returned as is and never cached, then the
        // B_Branding_Color tag, then the default branding resource colour.
        Integer color = getStoredPrimaryColor();
        if(color != null) {
            return color;
        }
        String tagValue = null;
        if (!usesDefaultBranding() && interactor != null) {
            tagValue = interactor.getString("B_Branding_Color", "");
            Log.d(TAG, "getBrandingColor(), tag value: {}", tagValue);
        }
        // An empty tag, or default branding, gives the resource colour. A tag that fails to parse
        // keeps the previous brandingColor, so one bad value leaves the colour unchanged. Example:
        // "#123" parses to 0xFF112233.
        if (TextUtils.isEmpty(tagValue)) {
            color = ApplicationDelegate.getColor2(ColorRes.defaultBrandingColor);
        } else {
            color = parseColorOrDefault(tagValue, brandingColor);
        }
        // Writes only on change, so repeated calls with the same colour do not touch local
        // storage. Because the field starts at 0, the first resolved colour other than 0 is always
        // written.
        if (color != brandingColor) {
            brandingColor = color;
            // Cache the branding color for early initialization.
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal("PREF_KEY_BRANDING_COLOR", String.valueOf(brandingColor));
        }
        return brandingColor;
    }

    public String getClientTerm() {
        String tagValue = null;
        if (!customBrandingDisabled && interactor != null) {
            // tagValue stays null when branding is disabled, no interactor exists, or getString
            // returns null; only then is "Client" used. An empty string is returned as it is. The
            // usesDefaultBranding rule does not apply to terms.
            tagValue = interactor.getString("B_Term_Set_Client", null);
            Log.d(TAG, "getClientTerm(), tag value: {}", tagValue);
        }
        return tagValue == null ? "Client" : tagValue;
    }

    public int getIncomingBackgroundColor() {
        boolean nightMode = AndroidUtils.isDarkMode(ApplicationDelegate.getContext());
        // Dark mode asks for the dark-mode tag first and then falls back to the light tag, so one
        // light colour can serve both modes.
        String colorTag =
                nightMode ? "B_Incomming_Msg_BgColor_Dark_Mode" : "B_Incomming_Msg_BgColor";
        if (!usesDefaultBranding() && interactor != null) {
            String tagValue = interactor.getString(colorTag, "");
            if (nightMode && TextUtils.isEmpty(tagValue)) {
                tagValue = interactor.getString("B_Incomming_Msg_BgColor", "");
            }
            Log.d(TAG, "getIncomingBackgroundColor(), tag value: {}", tagValue);
            // With no tag text in either mode, the mode's resource colour is returned without
            // touching the cached field.
            if (TextUtils.isEmpty(tagValue)) {
                return nightMode
                        ? ApplicationDelegate.getColor2(ColorRes.incomingMessageBackgroundDark)
                        : ApplicationDelegate.getColor2(ColorRes.incomingMessageBackground);
            }
            // A parsed tag is cached in incomingBgColor, while an unreadable tag keeps the last
            // cached colour. Example: "#eee" stores 0xFFEEEEEE.
            incomingBgColor = parseColorOrDefault(tagValue, incomingBgColor);
        } else if (nightMode) {
            return ApplicationDelegate.getColor2(ColorRes.incomingMessageBackgroundDark);
        }
        // With default branding in light mode, this returns the cached field, which starts as the
        // light resource colour.
        return incomingBgColor;
    }

    public String getInternalTerm() {
        String tagValue = null;
        if (!customBrandingDisabled && interactor != null) {
            // Same null-only default as getClientTerm, falling back to "Internal".
            tagValue = interactor.getString("B_Term_Set_Internal", null);
            Log.d(TAG, "getInternalTerm(), tag value: {}", tagValue);
        }
        return tagValue == null ? "Internal" : tagValue;
    }

    public int getNewBrandingColor() {
        String tagValue = null;
        if (!usesDefaultBranding() && interactor != null) {
            // In dark mode, a non-empty dark-mode background tag wins and is returned as parsed,
            // without the ThemeColors conversion applied at the end.
            if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
                tagValue = interactor.getString("B_Branding_Background_Color_Dark_Mode", "");
                if (!TextUtils.isEmpty(tagValue)) {
                    return parseColorOrDefault(tagValue, ApplicationDelegate.getColor2(ColorRes.defaultBrandingColor));
                }
            }
            // Otherwise the mobile tag is tried before the general background tag.
            tagValue = interactor.getString("B_Branding_Mobile_Background_Color", "");
            if (TextUtils.isEmpty(tagValue)) {
                tagValue = interactor.getString("B_Branding_Background_Color", "");
            }
            Log.d(TAG, "getNewBrandingColor(), tag value: {}", tagValue);
        }
        int color;
        // With no tag, or with default branding, this defers to getBrandingColor, so the override,
        // the B_Branding_Color tag and the resource default still apply. An unreadable tag falls
        // back to the resource default instead.
        if (TextUtils.isEmpty(tagValue)) {
            color = getBrandingColor();
        } else {
            color = parseColorOrDefault(tagValue, ApplicationDelegate.getColor2(ColorRes.defaultBrandingColor));
        }
        // In dark mode, the chosen colour is replaced by the dark-mode primary that ThemeColors
        // derives from it.
        if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
            return ThemeColors
                    .forDarkMode(color)
                    .getPrimary();
        }
        return color;
    }

    public int getBrandingForegroundColor() {
        boolean nightMode = AndroidUtils.isDarkMode(ApplicationDelegate.getContext());
        String tagValue = "";
        if (!usesDefaultBranding() && interactor != null) {
            // Dark mode reads only the dark-mode foreground tag and returns a non-empty value
            // directly. Light mode tries the mobile tag, then the general foreground tag.
            if (nightMode) {
                tagValue = interactor.getString("B_Branding_Foreground_Color_Dark_Mode", "");
                if(!TextUtils.isEmpty(tagValue)) {
                    return parseColorOrDefault(tagValue, getDefaultForegroundColor());
                }
            } else {
                tagValue = interactor.getString("B_Branding_Mobile_Foreground_Color", "");
                if (TextUtils.isEmpty(tagValue)) {
                    tagValue = interactor.getString("B_Branding_Foreground_Color", "");
                }
            }
            Log.d(TAG, "getNewBrandingFgColor(), tag value: {}", tagValue);
        }

        // Dark mode without a dark tag uses the on-primary colour of the dark scheme that
        // ThemeColors derives from getNewBrandingColor's result.
        if (nightMode) {
            return ThemeColors
                    .forDarkMode(getNewBrandingColor())
                    .getOnPrimary();
        }
        // Light mode with no tag, or with default branding, returns Color.TRANSPARENT; an
        // unreadable tag gives the same result through the parse fallback.
        if (TextUtils.isEmpty(tagValue)) {
            return getDefaultForegroundColor();
        }
        return parseColorOrDefault(tagValue, getDefaultForegroundColor());
    }

    public int getOutgoingBackgroundColor() {
        boolean nightMode = AndroidUtils.isDarkMode(ApplicationDelegate.getContext());
        String colorTag =
                nightMode ? "B_Outgoing_Msg_BgColor_Dark_Mode" : "B_Outgoing_Msg_BgColor";
        // Same lookup order and fallbacks as getIncomingBackgroundColor, using the outgoing tags
        // and resources.
        if (!usesDefaultBranding() && interactor != null) {
            String tagValue = interactor.getString(colorTag, "");
            if (nightMode && TextUtils.isEmpty(tagValue)) {
                tagValue = interactor.getString("B_Outgoing_Msg_BgColor", "");
            }
            Log.d(TAG, "getOutgoingBackgroundColor(), tag value: {}", tagValue);
            if (TextUtils.isEmpty(tagValue)) {
                return nightMode
                        ? ApplicationDelegate.getColor2(ColorRes.outgoingMessageBackgroundDark)
                        : ApplicationDelegate.getColor2(ColorRes.outgoingMessageBackground);
            }
            // As with the incoming colour, a parsed tag is cached and an unreadable one keeps the
            // previous outgoingBgColor.
            outgoingBgColor = parseColorOrDefault(tagValue, outgoingBgColor);
        } else if (nightMode) {
            return ApplicationDelegate.getColor2(ColorRes.outgoingMessageBackgroundDark);
        }
        return outgoingBgColor;
    }

    public boolean hasNewBrandingColor() {
        if (interactor == null) {
            Log.w(TAG, "hasNewBrandingColor: invalid interactor!");
            return false;
        }
        // Only tag presence is checked: the mobile tag in either mode, then the current mode's
        // background tag. Neither usesDefaultBranding nor customBrandingDisabled is consulted
        // here.
        String tagValue = interactor.getString("B_Branding_Mobile_Background_Color", "");
        if (TextUtils.isEmpty(tagValue)) {
            tagValue =
                    interactor.getString(
                            AndroidUtils.isDarkMode(ApplicationDelegate.getContext())
                                    ? "B_Branding_Background_Color_Dark_Mode"
                                    : "B_Branding_Background_Color",
                            "");
        }
        return !TextUtils.isEmpty(tagValue);
    }

    public boolean hasNewBrandingFgColor() {
        if (interactor == null) {
            Log.w(TAG, "hasNewBrandingFgColor: invalid interactor!");
            return false;
        }
        // The same check for foreground tags: the mobile tag first, then the current mode's
        // foreground tag.
        String tagValue = interactor.getString("B_Branding_Mobile_Foreground_Color", "");
        if (TextUtils.isEmpty(tagValue)) {
            String colorTag =
                    AndroidUtils.isDarkMode(ApplicationDelegate.getContext())
                            ? "B_Branding_Foreground_Color_Dark_Mode"
                            : "B_Branding_Foreground_Color";
            tagValue = interactor.getString(colorTag, "");
        }
        return !TextUtils.isEmpty(tagValue);
    }

    /**
     * Run this before start(). It sets customBrandingDisabled, which every load*Wording call
     * checks; until then the flag is false.
     */
    public void restoreState() {
        // A later change to the feature flag takes effect only when restoreState runs again.
        customBrandingDisabled = FlagManager.getInstance().isEnabled(ChatFeature.disableOrgBranding);
        initTerm();
        // Fills the four maps from local storage; start later re-parses the tags over them.
        restoreWordings();
    }

    public void start() {
        // Each call creates a fresh interactor that replaces any earlier one; from here on, the
        // getters read tags instead of returning fallbacks.
        interactor = new BrandingInteractorImpl();
        // Parses the four wording tags and saves the maps; the disable flag only affects this if
        // restoreState ran first.
        loadWording();
    }
}
