/* Stand-in for the VK SDK's image parameters (see com.vk.sdk.api.VKApi). */
package com.vk.sdk.api.photo;

public class VKImageParameters {
    public final float quality;

    private VKImageParameters(float quality) {
        this.quality = quality;
    }

    public static VKImageParameters jpgImage(float quality) {
        return new VKImageParameters(quality);
    }
}
