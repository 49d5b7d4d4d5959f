/* Stand-in for the VK SDK's access token (see VKSdk): the signed-in local user and its token. */
package com.vk.sdk;

public class VKAccessToken {
    public final String userId;
    public final String accessToken;

    VKAccessToken(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }
}
