/*
 * Stand-in for the VK SDK's API calls (see com.vk.sdk.VKSdk). Nothing leaves the device: a wall
 * photo upload and a wall post are kept in memory, in the order they were made, and answered from
 * what is kept, so a run can read back what was posted.
 */
package com.vk.sdk.api;

import android.graphics.Bitmap;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKWallPostResult;
import com.vk.sdk.api.photo.VKUploadImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class VKApi {
    /** The uploaded photos, each as JPEG bytes, in upload order. */
    public static final List<byte[]> photos = new ArrayList<>();
    /** The wall posts, each with the parameters it was made with. */
    public static final List<VKParameters> posts = new ArrayList<>();

    public static VKRequest uploadWallPhotoRequest(final VKUploadImage image, final long userId, final int groupId) {
        return new VKRequest() {
            @Override
            VKResponse perform() throws JSONException {
                String user = VKSdk.currentUserId();
                if (user == null || image.bitmap == null) {
                    throw new IllegalStateException(user == null ? "not signed in" : "no image");
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                image.bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (image.parameters.quality * 100), jpeg);
                photos.add(jpeg.toByteArray());
                // Groups own photos under negative ids, so group 5 gives -5; with no group and no
                // user id, the signed-in user's id is used.
                long owner = groupId != 0 ? -groupId : (userId != 0 ? userId : Long.parseLong(user));
                // Ids are the 1-based upload count, not server-assigned, so the first upload is
                // photo<owner>_1.
                VKApiPhoto photo = new VKApiPhoto(photos.size(), owner);
                VKResponse response = new VKResponse();
                response.responseString = new JSONObject().put("response", new JSONArray().put(new JSONObject()
                        .put("id", photo.id).put("owner_id", photo.owner_id)
                        .put("photo_604", "local://photos/" + photo.id))).toString();
                response.parsedModel = new VKPhotoArray(photo);
                return response;
            }
        };
    }

    public static Wall wall() {
        return new Wall();
    }

    public static class Wall {
        public VKRequest post(final VKParameters parameters) {
            return new VKRequest() {
                @Override
                VKResponse perform() throws JSONException {
                    if (VKSdk.currentUserId() == null) {
                        throw new IllegalStateException("not signed in");
                    }
                    posts.add(parameters);
                    VKResponse response = new VKResponse();
                    // post_id is the 1-based count of posts made so far, not an id issued by a
                    // server.
                    response.responseString = new JSONObject().put("response", new JSONObject().put("post_id", posts.size())).toString();
                    response.parsedModel = new VKWallPostResult(posts.size());
                    return response;
                }
            };
        }
    }
}
