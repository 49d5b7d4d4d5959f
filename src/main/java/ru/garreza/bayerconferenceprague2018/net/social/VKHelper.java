/*
 * An activity that signs in to VK, uploads an image file as a wall photo and then publishes a wall
 * post with that photo attached. onCreate starts the SDK login and reads the image path and post
 * text from the launching intent. The login result comes back through onActivityResult, where a
 * successful token starts the upload. The upload response supplies the owner id and photo model
 * that makePost uses to build the wall post. The activity finishes once the post request completes
 * or fails, and also when the upload fails or its response cannot be parsed.
 */
package ru.garreza.bayerconferenceprague2018.net.social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKWallPostResult;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.util.VKUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKHelper extends AppCompatActivity {

    /**
     * Permission scope requested at login; VKSdk.login receives the whole array.
     */
    private static String[] sMyScope = new String[]{
            "friends",
            "wall",
            "photos",
            "nohttps"
    };

    public int app_id=0;
    String file_path;
    String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs each signing-certificate fingerprint of this package, one log line per fingerprint.
        String[] fingerprints=VKUtil.getCertificateFingerprint(this,this.getPackageName());
        for(int i=0;i<fingerprints.length;i++)
        {
            Log.d("VKHelper",fingerprints[i]);
        }

        // The login result is delivered later through onActivityResult, so file_path and text are
        // already set when the upload callback reads them.
        VKSdk.login(this,sMyScope);
        Intent intent = this.getIntent();
        file_path = intent.getStringExtra("file_path");

        text = intent.getStringExtra("post_msg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false when the result is not a VK login result; only then
        // is it handed to the superclass.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // Пользователь успешно авторизовался

                Log.d("VKHelper", "VKAccessToken res = " + res.userId);
                Log.d("VKHelper", "VKAccessToken res = " + Integer.valueOf(res.userId));
                // Decodes the image at the path from the "file_path" extra; the bitmap is
                // re-encoded as JPEG at quality 0.9 for upload.
                final Bitmap photo = BitmapFactory.decodeFile(file_path);
                VKRequest request = VKApi.uploadWallPhotoRequest(new VKUploadImage(photo, VKImageParameters.jpgImage(0.9f)), 0, 0);
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        Log.d("VKHelper", "VKResponse response = " + response.responseString);
                        try {
                            JSONObject json = new JSONObject(response.responseString);
                            // Expects a "response" array and uses only its first element; a
                            // missing key or empty array throws JSONException, which ends the
                            // activity without posting.
                            JSONArray objs = json.getJSONArray("response");
                            JSONObject object = objs.getJSONObject(0);
                            String owner_id = object.getString("owner_id");
                            String photo = object.getString("photo_604");
                            Log.d("VKHelper", "owner_id = " + owner_id);
                            Log.d("VKHelper", "photo = " + photo);

                            // The SDK's parsed model for the upload is read as a photo array, and
                            // its first photo becomes the post attachment.
                            VKPhotoArray res = (VKPhotoArray) response.parsedModel;
                            VKApiPhoto photoModel = res.get(0);

                            makePost(new VKAttachments(photoModel), owner_id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            finish();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        Log.d("VKHelper", "VKResponse response = " + error.errorMessage);
                        finish();
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    }
                });
            }

            // A login failure is only logged here; unlike upload failures, this path does not call
            // finish().
            @Override
            public void onError(VKError error) {
                // Произошла ошибка авторизации (например, пользователь запретил авторизацию)
                Log.d("VKHelper", "VKError");
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Converts the owner id string from the upload response to an int with Integer.valueOf before
     * building the post.
     */
    private void makePost(final VKAttachments attachments, String owner_id) {
        makePost(attachments, "Hello", Integer.valueOf(owner_id));
    }

    private void makePost(final VKAttachments attachments, final String message, final int owner_id) {
        // The post message comes from the text field, which holds the "post_msg" intent extra.
        VKRequest post = VKApi.wall().post(VKParameters.from(
                "owner_id", owner_id,
                "attachments", attachments, "message", text));

        // Sets handy model parser
        post.setModelClass(VKWallPostResult.class);
        // Both outcomes call finish(), so the activity closes after the post request whether it
        // succeeds or fails.
        post.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                finish();
            }

            @Override
            public void onError(VKError error) {
                finish();
            }
        });
    }

}
