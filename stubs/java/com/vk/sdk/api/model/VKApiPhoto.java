/* Stand-in for the VK SDK's photo model (see com.vk.sdk.api.VKApi). */
package com.vk.sdk.api.model;

public class VKApiPhoto {
    public final int id;
    public final long owner_id;

    public VKApiPhoto(int id, long owner_id) {
        this.id = id;
        this.owner_id = owner_id;
    }

    @Override
    public String toString() {
        return "photo" + owner_id + "_" + id;
    }
}
