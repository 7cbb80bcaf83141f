package com.belrazo.mepsdk.chat3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;
import com.elmerex.rmekonnect.fragment.DashboardFragment;
import com.elmerex.rmekonnect.model.BridgeAuthInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.callback.ResultCallback;
import app.resources.MepClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobTest {

    public static Activity signIn(String token) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        BridgeAuthInfo authInfo = new Gson().fromJson("{\"access_token\":\"" + token
                + "\",\"name\":\"Asha\",\"greet\":\"Hi\",\"notificationToken\":\"n\",\"classification\":\"KPLOP\"}",
                BridgeAuthInfo.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RMEKDashboardActivity.class)
                .putExtra("bridge_auth_data", authInfo);
        RMEKDashboardActivity activity = Robolectric.buildActivity(RMEKDashboardActivity.class, intent).setup().get();
        for (int i = 0; i < 50 && activity.getSupportFragmentManager().findFragmentByTag(DashboardFragment.TAG) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    public static UserBinder conversation(String... emails) {
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(new ArrayList<>(Arrays.asList(emails)));
        UserBinder[] out = new UserBinder[1];
        new UserBindersInteractorImpl().createBinder2(invitees, true, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                out[0] = binder;
            }
        });
        ShadowLooper.idleMainLooper();
        return out[0];
    }

    public static Activity next() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("NEXT " + next);
        if (next == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(cls, next).setup().get();
            ShadowLooper.idleMainLooper();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) texts(((ViewGroup) view).getChildAt(c), into);
        return into;
    }

    public static void png(Activity a, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void openConversationAndSendTwoMessages() throws Exception {
        signIn("asha");
        UserBinder chat = conversation("bob@users.invalid");
        String[] result = new String[1];
        MepClient.openChat(chat.getId(), 0, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) { result[0] = "ok"; }
            @Override
            public void onError(int code, String message) { result[0] = code + " " + message; }
        });
        ShadowLooper.idleMainLooper();
        System.out.println("RESULT " + result[0]);
        Activity chatActivity = next();
        View root = chatActivity.getWindow().getDecorView();
        android.widget.EditText input = root.findViewById(app.resources.ViewIds.ed_content);
        View send = root.findViewById(app.resources.ViewIds.action_button);
        for (String text : new String[] {"Hello Bob", "Second message"}) {
            input.setText(text);
            ShadowLooper.idleMainLooper();
            send.performClick();
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        System.out.println("TEXTS " + texts(root, new ArrayList<>()));
        rpc.BinderService sdk = com.belrazo.binder.model.SdkManager.getSdk();
        for (String id : sdk.getUserIds(chat.getId(), "", "comments")) {
            System.out.println("COMMENT " + id + " " + sdk.getAccessToken(chat.getId(), id, "text"));
        }
        png(chatActivity, "chat");
    }
}
