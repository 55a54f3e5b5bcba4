/*
 * Stand-in for VKRequest of the VK Android SDK: no VK server is contacted; the request is answered
 * on the main looper from the stand-in's own state, the account signed in through the VKSdk
 * stand-in. It answers users.get; anything else, or no sign-in, is an error.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

public class VKRequest {
    /** The profile of the stand-in's account; its picture is served by the backend stand-in. */
    static final String FIRST_NAME = "Иван";
    static final String LAST_NAME = "Петров";
    static final String PHOTO_200 = "https://backend.example/images/avatar_vk.png";

    private final String methodName;
    private final VKParameters parameters;

    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            VKAccessToken token = VKAccessToken.currentToken();
            if (token == null || !"users.get".equals(methodName)) {
                listener.onError(new VKError(VKError.VK_API_ERROR));
                return;
            }

            VKApiUser user = new VKApiUser();
            user.id = Integer.parseInt(token.userId);
            user.first_name = FIRST_NAME;
            user.last_name = LAST_NAME;
            if (String.valueOf(parameters.get("fields")).contains("photo_200")) {
                user.photo_200 = PHOTO_200;
            }

            VKList<VKApiUser> users = new VKList<>();
            users.add(user);
            VKResponse response = new VKResponse();
            response.parsedModel = users;
            listener.onComplete(response);
        });
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
