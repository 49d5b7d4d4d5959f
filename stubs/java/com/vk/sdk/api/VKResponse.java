/* Stand-in for the VK SDK's response (see com.vk.sdk.api.VKApi). */
package com.vk.sdk.api;

public class VKResponse {
    public String responseString;
    public Object parsedModel;
}
