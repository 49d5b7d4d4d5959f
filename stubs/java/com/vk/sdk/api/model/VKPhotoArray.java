/* Stand-in for the VK SDK's photo list (see com.vk.sdk.api.VKApi). */
package com.vk.sdk.api.model;

import java.util.ArrayList;
import java.util.Arrays;

public class VKPhotoArray extends ArrayList<VKApiPhoto> {
    public VKPhotoArray(VKApiPhoto... photos) {
        super(Arrays.asList(photos));
    }
}
