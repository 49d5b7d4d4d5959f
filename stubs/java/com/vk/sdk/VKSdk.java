/*
 * Stand-in for the VK SDK (a social network's sign-in service, which no registry serves). login
 * signs a local user in without UI and hands the activity its login result; onActivityResult
 * answers that request with the user's token and returns false for any other request.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.UUID;

public class VKSdk {
    public static final int VK_SDK_REQUEST_CODE = 0xf228;
    private static final String EXTRA_TOKEN = "access_token";
    private static Context sContext;
    private static VKAccessToken sToken;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void login(final Activity activity, String... scope) {
        // The user id is fixed per package rather than issued by a server: the package name's
        // hashCode remainder by 1000000, made non-negative, so it has at most six digits.
        String userId = Integer.toString(Math.abs(sContext.getPackageName().hashCode() % 1000000));
        // Each login makes a new random token and replaces the previous one, so only the latest
        // login's result matches in onActivityResult.
        sToken = new VKAccessToken(userId, UUID.randomUUID().toString());
        final Intent data = new Intent().putExtra(EXTRA_TOKEN, sToken.accessToken);
        // The real SDK returns through the activity's onActivityResult; so does this one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    result.setAccessible(true);
                    result.invoke(activity, VK_SDK_REQUEST_CODE, Activity.RESULT_OK, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && sToken != null && data != null
                && sToken.accessToken.equals(data.getStringExtra(EXTRA_TOKEN))) {
            callback.onResult(sToken);
        } else {
            callback.onError(new com.vk.sdk.api.VKError("login was cancelled"));
        }
        return true;
    }

    public static String currentUserId() {
        return sToken == null ? null : sToken.userId;
    }
}
