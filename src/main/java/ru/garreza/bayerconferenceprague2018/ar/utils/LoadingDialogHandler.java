/*
 * Handler that switches a loading view between visible and gone according to the message's what
 * field: SHOW_LOADING_DIALOG (1) shows it, HIDE_LOADING_DIALOG (0) hides it, and any other value
 * is ignored. Once the weakly held activity is gone, messages are dropped.
 */
package ru.garreza.bayerconferenceprague2018.ar.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public final class LoadingDialogHandler extends Handler {

    public final static int SHOW_LOADING_DIALOG = 1;
    public final static int HIDE_LOADING_DIALOG = 0;

    private final WeakReference<Activity> mActivity;
    /**
     * Must be assigned before the first message arrives, because handleMessage uses it without a
     * null check.
     */
    public View mLoadingDialogContainer;


    public LoadingDialogHandler(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }


    @Override
    public void handleMessage(Message msg) {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }

        if (msg.what == SHOW_LOADING_DIALOG) {
            mLoadingDialogContainer.setVisibility(View.VISIBLE);


        } else if (msg.what == HIDE_LOADING_DIALOG) {
            mLoadingDialogContainer.setVisibility(View.GONE);

        }
    }
}
