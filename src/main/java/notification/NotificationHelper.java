/*
 * Turns a push-notification intent into display text and decides whether such a push should be
 * shown at all. buildMessage picks the text in a fixed order: a custom "body" extra, then a
 * privacy placeholder from getOriginalMessage, then a chain of tests on the "action_loc_key" extra
 * that format a localized string resource with the "argN" extras; getMessage and
 * getNotificationMessageText only delegate to it. preProcess, also reached through
 * isValidRemoteNotification, passes an intent through three checks in order: the marker extra, the
 * open-board comparison and the user-id match. cancelNotification maps a board id to a stored
 * notification id and cancels it. Every member is static and the class keeps no state of its own;
 * the application context and current user come from ApplicationDelegate.
 */
package notification;

import app.ApplicationDelegate;
import app.push.NotificationIds;
import app.resources.StringRes;
import app.ui.LocaleContextWrapper;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.PhoneNumberUtil;
import com.belrazo.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils2;

public class NotificationHelper {
    /**
     * Log tag taken from the simple class name, so it follows a rename of the class.
     */
    private static final String TAG = NotificationHelper.class.getSimpleName();

    public static void initialize() {
    }

    /**
     * Picks a generic, content-free string for an intent that isPrivacy flags, keyed by the
     * "original_loc_key" extra. Several keys share one resource, for example "MHM" and "MVM" both
     * give privacy_mhm. It formats with the passed context, not the locale wrapper that
     * buildMessage builds.
     */
    private static String getOriginalMessage(Context cxt, Intent intent) {
        String msg = "";
        String originalLocKey = intent.getStringExtra("original_loc_key");
        // A switch on a null String throws NullPointerException, so a missing extra becomes "",
        // which matches no case and lands in default.
        switch (originalLocKey == null ? "" : originalLocKey) {
            case "BPM":
                msg = cxt.getString(StringRes.privacy_bpm);
                break;
            case "BCM":
            case "PCM":
                msg = cxt.getString(StringRes.default_message);
                break;
            case "BVM":
            case "BNM":
                msg = cxt.getString(StringRes.privacy_bnm);
                break;
            case "PMM":
            case "MIM":
                msg = cxt.getString(StringRes.privacy_mim);
                break;
            case "MHM":
            case "MVM":
                msg = cxt.getString(StringRes.privacy_mhm);
                break;
            case "MCM":
                msg = cxt.getString(StringRes.privacy_mcm);
                break;
            case "MDM":
                msg = cxt.getString(StringRes.privacy_mdm);
                break;
            case "MAM":
                msg = cxt.getString(StringRes.privacy_mam);
                break;
            case "MUM":
                msg = cxt.getString(StringRes.privacy_mum);
                break;
            case "PAM":
                msg = cxt.getString(StringRes.privacy_pam);
                break;
            case "PM":
            case "LSM":
            case "BMM":
            case "BFM":
            case "BEM":
                msg = cxt.getString(StringRes.privacy_pm);
                break;
            case "TASM":
                msg = cxt.getString(StringRes.privacy_tasm);
                break;
            case "TDAM":
                msg = cxt.getString(StringRes.privacy_tdam);
                break;
            case "TRMM":
                msg = cxt.getString(StringRes.privacy_trmm);
                break;
            case "TCRM":
            case "TCPM":
            case "TRPM":
            case "TATM":
                msg = cxt.getString(StringRes.privacy_tatm);
                break;
            // Any key not listed above, and a missing key, gives default_message, the same text as
            // "BCM" and "PCM".
            default:
                msg = cxt.getString(StringRes.default_message);
        }
        return msg;
    }

    /**
     * Finds a caller name for the "ACA" case from the JSON in the "request" extra, walking object,
     * user, call_logs[0], peer and sip_address in that order. It returns "" whenever the request
     * is empty, a step is missing or parsing fails, so the caller can fall back to its own
     * default.
     */
    private static String getNameFromSipAddress(Intent intent) {
        String name = "";
        String request = intent.getStringExtra("request");
        Log.i(TAG, "getNameFromSipAddress: request={}", request);

        if (StringUtils2.isEmpty(request)) {
            return name;
        }

        try {
            // With org.json, getJSONObject, getJSONArray and getString throw JSONException for a
            // missing key instead of returning null, so a missing level normally ends in the catch
            // below and "" is returned.
            JSONObject root = new JSONObject(request);
            JSONObject object = root.getJSONObject("object");
            if (object == null) {
                return name;
            }
            JSONObject user = object.getJSONObject("user");
            if (user == null) {
                return name;
            }
            // Only the first call-log entry is read; an empty array returns "" before
            // getJSONObject(0) could throw.
            JSONArray callLogs = user.getJSONArray("call_logs");
            if (callLogs == null || callLogs.length() <= 0) {
                return name;
            }
            JSONObject callLog = callLogs.getJSONObject(0);
            if (callLog == null) {
                return name;
            }
            JSONObject peer = callLog.getJSONObject("peer");
            if (peer == null) {
                return name;
            }

            String sipAddress = peer.getString("sip_address");
            if (StringUtils2.isEmpty(sipAddress)) {
                return name;
            }

            // The parsed name wins over the parsed number; if the name is empty but the number is
            // not, the number is returned; if both are empty the result is "".
            PhoneNumberUtil.ParsedNumber parsedNumber = PhoneNumberUtil.parse(sipAddress);

            if (!StringUtils2.isEmpty(parsedNumber.name)) {
                return parsedNumber.name;
            }
            if (!StringUtils2.isEmpty(parsedNumber.number)) {
                return parsedNumber.number;
            }
            return name;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Looks up the notification id that NotificationIds holds for this board; -1 means none is
     * recorded, and then nothing is cancelled. It uses the application context, so callers need no
     * Context of their own.
     */
    public static void cancelNotification(String boardId) {
        int id = NotificationIds.getNotificationId(ApplicationDelegate.getContext(),
                boardId);
        if (id != -1) {
            NotificationManager nm = (NotificationManager) ApplicationDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);
        }
    }

    /**
     * Returns null for a null intent, for a loc key that none of the branches knows (including a
     * missing one), and for "TDAA" or "FDAA" when CountFormatter yields null. "GMA", "GIA" and
     * "ACA" return at once. Every other branch only assigns message, and since each test compares
     * against a different literal, at most one of them assigns, so the order of the later
     * independent if blocks does not change the result.
     */
    public static String buildMessage(Context cxt, Intent intent) {
        String message = null;
        String argument1, argument2, argument3;
        // Strings for loc keys are read through this wrapper; the custom body and the privacy text
        // do not use it.
        Context cx = new LocaleContextWrapper(cxt, null);

        if (intent == null) {
            return null;
        }
        // check if there's a custom message, if yes, then just use that
        if (!TextUtils.isEmpty(intent.getStringExtra("body"))) {
            return intent.getStringExtra("body");
        }

        // This check comes after the body check, so a custom body is shown even when is_privacy is
        // true.
        if (isPrivacy(intent)) {
            return getOriginalMessage(cxt, intent);
        }

        // Every test below is written as literal.equals(locKey), so a null key matches nothing and
        // leaves message null rather than throwing.
        String locKey = intent.getStringExtra("action_loc_key");
        // Needs no arguments; default_message is returned without reading any argN extra.
        if ("GMA".equals(locKey))
            return cx.getString(StringRes.default_message);

        else if ("GIA".equals(locKey)) {
            // A missing extra is passed to the formatter as null; nothing here rejects it.
            argument1 = intent.getStringExtra("arg1");
            argument2 = intent.getStringExtra("arg2");
            return cx.getString(StringRes.msg_gia, argument1, argument2);

        } else if ("MIA".equals(locKey)) {
            argument1 = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_mia, argument1);

        } else if ("MAA".equals(locKey)) {
            argument1 = intent.getStringExtra("arg1");
            argument2 = intent.getStringExtra("arg2");
            argument3 = intent.getStringExtra("arg3");
            message = cx.getString(StringRes.msg_maa, argument1, argument2, argument3);

        } else if ("MCA".equals(locKey)) {
            // Only arg2 reaches the formatter for this key, and the same holds for "SHA" and "SCA"
            // below.
            argument2 = intent.getStringExtra("arg2");
            argument3 = intent.getStringExtra("arg3");
            message = cx.getString(StringRes.msg_mca, argument2);

        } else if ("MDA".equals(locKey)) {
            argument1 = intent.getStringExtra("arg1");
            argument2 = intent.getStringExtra("arg2");
            argument3 = intent.getStringExtra("arg3");
            message = cx.getString(StringRes.msg_mda, argument1, argument2, argument3);

        } else if ("MUA".equals(locKey)) {
            // Unlike "MDA", this key formats arg2 and arg3 and skips arg1.
            argument2 = intent.getStringExtra("arg2");
            argument3 = intent.getStringExtra("arg3");
            message = cx.getString(StringRes.msg_mua, argument2, argument3);

        } else if ("MVA".equals(locKey) || "MHA".equals(locKey)) {
            argument1 = intent.getStringExtra("arg1");
            argument2 = intent.getStringExtra("arg2");
            argument3 = intent.getStringExtra("arg3");
            message = cx.getString(StringRes.msg_mva, argument1, argument2, argument3);

        } else if ("SFA".equals(locKey)) {
            argument1 = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_sfa, argument1);

        } else if ("SAA".equals(locKey)) {
            argument1 = intent.getStringExtra("arg1");
            argument2 = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_saa, argument1, argument2);

        } else if ("SHA".equals(locKey)) {
            argument2 = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_sha, argument2);

        } else if ("SSA".equals(locKey)) {
            argument1 = intent.getStringExtra("arg1");
            argument2 = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_ssa, argument1, argument2);

        } else if ("SCA".equals(locKey)) {
            argument2 = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_sca, argument2);

        } else if ("SDA".equals(locKey)) {
            argument1 = intent.getStringExtra("arg1");
            argument2 = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_sda, argument1, argument2);

        } else if ("SEA".equals(locKey)) {
            argument1 = intent.getStringExtra("arg1");
            argument2 = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_sea, argument1, argument2);

        } else if ("SGA".equals(locKey)) {
            argument1 = intent.getStringExtra("arg1");
            argument2 = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_sga, argument1);
        }

        // The sender falls back in three steps: arg1, then the name or number parsed from the call
        // log in "request", then default_caller_name. For example, with arg1 empty and a peer
        // address that parses to a number only, the number is formatted into msg_aca. This case
        // returns at once, so none of the later blocks run.
        if ("ACA".equals(locKey)) {

            String from = intent.getStringExtra("arg1");
            if (StringUtils2.isEmpty(from)) {
                from = getNameFromSipAddress(intent);
            }

            if (StringUtils2.isEmpty(from)) {
                from = cx.getString(StringRes.default_caller_name);
            }
            return cx.getString(StringRes.msg_aca, from);
        }

        // From here on the tests are separate if blocks rather than one else-if chain; because
        // every literal differs, no later block can overwrite a message set by an earlier one.
        if ("BEA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_bea, name);
        }


        if ("TCRA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_tcra, name);
        }

        if ("TUPA".equals(locKey)) {
            String from = intent.getStringExtra("arg1");
            String taskName = intent.getStringExtra("arg3");
            message = cx.getString(StringRes.msg_tupa, from, taskName);
        }

        if ("TDLA".equals(locKey)) {
            String from = intent.getStringExtra("arg1");
            String taskName = intent.getStringExtra("arg3");
            message = cx.getString(StringRes.msg_tdla, from, taskName);
        }

        if ("TASA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_tasa, name);
        }

        if ("TDDA".equals(locKey)) {
            String from = intent.getStringExtra("arg1");
            String taskName = intent.getStringExtra("arg3");
            message = cx.getString(StringRes.msg_tdda, from, taskName);
        }

        if ("TCPA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_tcpa, name);
        }

        if ("TCMA".equals(locKey)) {
            String from = intent.getStringExtra("arg1");
            String taskName = intent.getStringExtra("arg3");
            message = cx.getString(StringRes.msg_tcma, from, taskName);
        }

        if ("TATA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_tata, name);
        }

        if ("TRMA".equals(locKey)) {
            String name = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_trma, name);
        }

        if ("TRPA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_trpa, name);
        }

        // The due date in arg4 goes through CountFormatter only to decide whether a message is
        // built: a null result leaves message null, and the resource is formatted with arg2 alone.
        if ("TDAA".equals(locKey)) {
            String name = intent.getStringExtra("arg2");
            String dueAt = intent.getStringExtra("arg4");
            String formattedDueAt = CountFormatter.format(dueAt);
            if (formattedDueAt != null) {
                message = cx.getString(StringRes.msg_tdaa, name);
            }
        }

        if ("BIA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_bia, name);
        }

        if ("BDA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_bda, name, boardName);
        }

        if ("BJA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_bja, name, boardName);
        }

        if ("BLA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_bla, name, boardName);
        }

        if ("CIA".equals(locKey)) {
            String companyName = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_cia, companyName);
        }
        // This key passes arg2 to the formatter as a second argument, while "BNA" below reads arg2
        // and formats arg1 only.
        if ("BCA".equals(locKey)) {
            String boardName = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_bca, boardName, url);
        }

        if ("BAA".equals(locKey)) {
            String boardName = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_baa, boardName);
        }

        if ("BFA".equals(locKey)) {
            String boardName = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_bfa, boardName);
        }

        // arg1 and arg2 are formatted in that order; "PDA" below uses the same two extras with its
        // own resource.
        if ("BFDA".equals(locKey)) {
            String from = intent.getStringExtra("arg1");
            String to = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_bfda, from, to);
        }
        if ("BPA".equals(locKey)) {
            String boardName = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_bpa, boardName);
        }

        if ("BVA".equals(locKey)) {
            String boardName = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_bva, boardName);
        }

        if ("BMA".equals(locKey)) {
            String boardName = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_bma, boardName);
        }

        if ("BNA".equals(locKey)) {
            String boardName = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_bna, boardName);
        }

        if ("PA".equals(locKey)) {
            String from = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_pa, from);
        }

        if ("PDA".equals(locKey)) {
            String from = intent.getStringExtra("arg1");
            String to = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_pda, from, to);
        }

        if ("PCA".equals(locKey)) {
            String from = intent.getStringExtra("arg1");
            String name = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_pca, from, name);
        }

        if ("PAA".equals(locKey)) {
            String from = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_paa, from);
        }

        if ("TIA".equals(locKey)) {
            String taskName = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_tia, taskName);
        }
        if ("TAA".equals(locKey)) {
            String taskName = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_taa, taskName);
        }
        if ("CJA".equals(locKey)) {
            String companyName = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_cja, companyName);
        }
        if ("CLA".equals(locKey)) {
            String companyName = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_cla, companyName);
        }
        if ("CDA".equals(locKey)) {
            String companyName = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_cda, companyName);
        }
        if ("LSA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_lsa, name);
        }
        // Starts a second else-if chain; it cannot conflict with the blocks above because its keys
        // differ from theirs.
        if ("PPA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_ppa, name, boardName);
        } else if ("FRA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_fra, name, url);
        } else if ("FRAA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_baa, name);
        } else if ("FAA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_faa, name);
        } else if ("FPA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_fpa, name);
        } else if ("FCA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            message = cx.getString(StringRes.msg_fca, name);
        } else if ("FDDA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String name2 = intent.getStringExtra("arg3");
            message = cx.getString(StringRes.msg_fdda, name, name2);
        } else if ("FDAA".equals(locKey)) {
            String name = intent.getStringExtra("arg2");
            String dueAt = intent.getStringExtra("arg4");
            String formattedDueAt = CountFormatter.format(dueAt);
            if (formattedDueAt != null) {
                message = cx.getString(StringRes.msg_tdaa, name);
            }
        }

        // "FCRA", "FASA", "FRMA", "FCPA" and "FRPA" format with the same resources and read the
        // same extras as "TCRA", "TASA", "TRMA", "TCPA" and "TRPA".
        if ("FCRA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_tcra, name);
        } else if ("FASA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_tasa, name);
        } else if ("FRMA".equals(locKey)) {
            String name = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_trma, name);
        } else if ("FCPA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_tcpa, name);
        } else if ("FRPA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_trpa, name);
        } else if ("FTDA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String url = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_ftda, name);
        }
        // This key formats a fixed text with no arguments.
        if ("PMA".equals(locKey)) {
            message = cx.getString(StringRes.msg_pma);
        }
        // Only arg2 is formatted; arg1 is read but not passed.
        if ("MRA".equals(locKey)) {
            String name = intent.getStringExtra("arg1");
            String replyName = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_mra, replyName);
        }
        if ("BOA".equals(locKey)) {
            String boardName = intent.getStringExtra("arg1");
            String from = intent.getStringExtra("arg2");
            message = cx.getString(StringRes.msg_boa, boardName, from);
        }

        // The "extended_loc_key" extra picks the resource, and each named sub key formats arg2. An
        // unknown or missing sub key gives msg_traa with no arguments, so this key never leaves
        // message null.
        if ("TRAA".equals(locKey)) {
            String subLocKey = intent.getStringExtra("extended_loc_key");
            String from = intent.getStringExtra("arg2");
            if ("TRAM_APPROVAL".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_tram_approval, from);
            } else if ("TRAM_ACKNOWLEDGE".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_tram_acknowledge, from);
            } else if ("TRAM_FILE_REQUEST".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_tram_file_request, from);
            } else if ("TRAM_FILE_REQUEST_REVIEW".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_tram_file_request_review, from);
            } else if ("TRAM_FORM_REQUEST".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_tram_form_request, from);
            } else if ("TRAM_DOCUSIGN".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_tram_docusign, from);
            } else if ("TRAM_JUMIO".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_tram_jumio, from);
            } else if ("TRAM_INTEGRATION".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_tram_integration, from);
            } else if ("TRAM_MEET_REQUEST".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_tram_meet_request, from);
            } else if ("TRAM_TODO".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_tram_todo, from);
            } else {
                message = cx.getString(StringRes.msg_traa);
            }
        }

        // The four named sub keys format arg1 and arg2. Any other sub key falls back to msg_trsa
        // with arg1 and arg4, so the second placeholder gets different data in the fallback.
        if ("TRSA".equals(locKey)) {
            String from = intent.getStringExtra("arg1");
            String task = intent.getStringExtra("arg2");
            String action = intent.getStringExtra("arg4");
            String subLocKey = intent.getStringExtra("extended_loc_key");
            if ("TRSM_APPROVAL_APPROVED".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trsm_approval_approved, from, task);
            } else if ("TRSM_ACKNOWLEDGE".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trsm_acknowledge, from, task);
            } else if ("TRSM_FORM_REQUEST".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trsm_form_request, from, task);
            } else if ("TRSM_MEET_REQUEST".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trsm_meet_request, from, task);
            } else {
                message = cx.getString(StringRes.msg_trsa, from, action);
            }
        }

        // Named sub keys format arg2; the fallback formats arg4 alone. For example, sub key
        // "TRUM_TODO_COMPLETED" gives msg_trum_todo_completed with arg2, while an unknown sub key
        // gives msg_trua with arg4.
        if ("TRUA".equals(locKey)) {
            String from = intent.getStringExtra("arg2");
            String action = intent.getStringExtra("arg4");
            String subLocKey = intent.getStringExtra("extended_loc_key");
            if ("TRUM_APPROVAL_COMPLETED".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trum_approval_completed, from);
            } else if ("TRUM_APPROVAL_CANCELED".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trum_approval_canceled, from);
            } else if ("TRUM_ACKNOWLEDGE_COMPLETED".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trum_acknowledge_completed, from);
            } else if ("TRUM_FILE_REQUEST_COMPLETED".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trum_file_request_completed, from);
            } else if ("TRUM_FORM_REQUEST_COMPLETED".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trum_form_request_completed, from);
            } else if ("TRUM_DOCUSIGN_COMPLETED".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trum_docusign_completed, from);
            } else if ("TRUM_JUMIO".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trum_jumio, from);
            } else if ("TRUM_INTEGRATION_COMPLETED".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trum_integration_completed, from);
            } else if ("TRUM_MEET_REQUEST_COMPLETED".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trum_meet_request_completed, from);
            } else if ("TRUM_TODO_COMPLETED".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trum_todo_completed, from);
            } else {
                message = cx.getString(StringRes.msg_trua, action);
            }
        }

        // Each named sub key formats arg2. "TREM_DUE" reuses msg_tdaa but, unlike "TDAA", skips
        // the CountFormatter test, and any other sub key gives msg_trea with no arguments.
        if ("TREA".equals(locKey)) {
            String task = intent.getStringExtra("arg2");
            String subLocKey = intent.getStringExtra("extended_loc_key");
            if ("TREM_APPROVAL".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trem_approval, task);
            } else if ("TREM_ACKNOWLEDGE".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trem_acknowledge, task);
            } else if ("TREM_FILE_REQUEST".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trem_file_request, task);
            } else if ("TREM_FORM_REQUEST".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trem_form_request, task);
            } else if ("TREM_DOCUSIGN".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trem_docusign, task);
            } else if ("TREM_JUMIO".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trem_jumio, task);
            } else if ("TREM_INTEGRATION".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trem_integration, task);
            } else if ("TREM_MEET_REQUEST".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trem_meet_request, task);
            } else if ("TREM_TODO".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_trem_todo, task);
            } else if ("TREM_DUE".equals(subLocKey)) {
                message = cx.getString(StringRes.msg_tdaa, task);
            } else {
                message = cx.getString(StringRes.msg_trea);
            }
        }

        // Still null here when no branch matched the key.
        return message;
    }

    public static String getMessage(Context ctx, Intent intent) {
        return NotificationHelper.buildMessage(ctx, intent);

    }

    public static String getNotificationMessageText(Context context, Intent intent) {
        Log.d(TAG, "getNotificationMessageText called.");
        // build message
        return NotificationHelper.getMessage(context, intent);
    }

    /**
     * Returns false, after a log line, for a null intent, for an intent without extras and for
     * extras that lack the marker key; it returns true otherwise.
     */
    public static boolean isBelrazoMessage(Intent intent) {
        if (intent == null) {
            Log.d(TAG, "isBelrazoMessage, intent is null");
            return false;
        }
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            Log.d(TAG, "isBelrazoMessage, no extras");
            return false;
        } else {
            Log.d(TAG, "isBelrazoMessage extras=" + extras);
        }

        // Only the presence of a string "belrazo" extra matters. Its value, even an empty string,
        // is not examined.
        String belrazoExtra = extras.getString("belrazo", null);
        // Bundle.getString returns the default when the key holds a value that is not a String, so
        // such an extra counts as absent and the push is rejected.
        if (belrazoExtra == null) {
            Log.d(TAG, "isBelrazoMessage, not a Belrazo Notification, is_belrazo=" + belrazoExtra);
            return false;
        }

        return true;
    }


    /**
     * Expects a non-null intent; preProcess ensures that by running isBelrazoMessage first.
     */
    public static boolean isForCurrentUser(Intent intent) {
        // A missing "user_id" extra gives null, which the next method treats differently in its
        // two modes.
        String userId = intent.getStringExtra("user_id");
        return isBelongToCurrentUser(userId);
    }

    /**
     * check whether the push message user id match with current login user id
     *
     * @param userID user_id from push message
     * @return true if user id matched
     */
    public static boolean isBelongToCurrentUser(String userID) {
        // Works in two modes. With site names enabled, it lists every stored account; if there is
        // at least one, the id must equal one account's user id, and an empty or null id never
        // matches, so it gives false; with no accounts it gives true. Otherwise it compares with
        // ApplicationDelegate.getLastUserId: an empty or null id is accepted, and a different
        // non-empty id gives false. For example, an empty id is accepted in the second mode but
        // rejected in the first when one account exists.
        boolean ret = true;
        if (com.belrazo.binder.ui.util.AndroidUtils.isSiteNameEnabled(ApplicationDelegate.getContext())) {
            AccountInteractorImpl interactor = new AccountInteractorImpl();
            List<Account> accounts = interactor.listAccounts();
            boolean checkIsMyself = false;
            // With an empty account list the loop and the mismatch test are skipped, and ret stays
            // true.
            if (accounts.size() > 0) {
                for (Account account : accounts) {
                    if (!TextUtils.isEmpty(userID)
                            && TextUtils.equals(userID, account.getUserId())) {
                        checkIsMyself = true;
                        break;
                    }
                }
                if (!checkIsMyself) {
                    Log.w(TAG, "Multi accounts: get message didn't belong to current logged in user.");
                    return false;
                }
            }
        } else {
            String currentUserId = ApplicationDelegate.getLastUserId();

            // isEmpty runs first, so equals is never called on a null userID; a non-empty id
            // against a null currentUserId counts as a mismatch.
            if (!TextUtils.isEmpty(userID)
                    && !userID.equals(currentUserId)) {
                Log.w(TAG, "Get message didn't belong to current logged in user.");
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Boolean.valueOf ignores case, so "TRUE" and "true" both count; "1", "yes" or a value that is
     * not a String (getStringExtra then returns null) all give false.
     */
    public static boolean isPrivacy(Intent intent) {
        return intent.hasExtra("is_privacy") &&
                Boolean.valueOf(intent.getStringExtra("is_privacy"));
    }

    /**
     * Returns true unless the notification carries the board id of the board currently open.
     */
    public static boolean isForOtherBoard(Intent intent) {
        // A null intent or one without extras gives false here, which preProcess treats as a
        // rejection.
        if (intent == null) {
            return false;
        }
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }
        String boardId = intent.getStringExtra("board_id");
        UserBinder binder = ApplicationDelegate.getInstance().getCurrentUser();
        // For example, with board "b1" open, a push for "b2" gives true and passes, while a push
        // for "b1" gives false. A missing board id or no current user also gives true.
        return TextUtils.isEmpty(boardId) || binder == null || !TextUtils.equals(boardId, binder.getBoardId());

    }

    /**
     * Only logs and delegates, so its result always matches preProcess.
     */
    public static boolean isValidRemoteNotification(Intent intent) {
        Log.d(TAG, "isValidRemoteNotification called.");
        return preProcess(intent);
    }

    /**
     * The order matters. isBelrazoMessage rejects a null intent first, and isForCurrentUser reads
     * the intent without its own null check. Each failing step returns false after its own log
     * line.
     */
    public static boolean preProcess(Intent intent) {
        Log.d(TAG, "preProcessMXNotification called.");
        if (!isBelrazoMessage(intent)) {
            Log.w(TAG, "preProcessMXNotification, not a Belrazo Notification");
            return false;
        }
        // A push for the board that is open right now is dropped here, before the user check runs.
        if (!isForOtherBoard(intent)) {
            Log.w(TAG, "preProcessMXNotification, not a valid Belrazo Notification");
            return false;
        }
        // Reached only for an intent that has already passed both earlier checks, so it is
        // non-null when isForCurrentUser reads it.
        if (!isForCurrentUser(intent)) {
            Log.w(TAG, "preProcessMXNotification, not a my Belrazo Notification");
            return false;
        }
        return true;
    }
}
