/* Stand-in for the VK SDK's request (see com.vk.sdk.api.VKApi): runs at once and tells its listener. */
package com.vk.sdk.api;

public abstract class VKRequest {
    private Class<?> modelClass;

    abstract VKResponse perform() throws Exception;

    public void setModelClass(Class<?> modelClass) {
        this.modelClass = modelClass;
    }

    /**
     * Unlike the SDK, which sends requests in the background with retries, this runs perform once
     * on the caller's thread.
     */
    public void executeWithListener(VKRequestListener listener) {
        VKResponse response;
        try {
            response = perform();
        } catch (Exception e) {
            listener.onError(new VKError(e.getMessage()));
            return;
        }
        if (modelClass != null && !modelClass.isInstance(response.parsedModel)) {
            response.parsedModel = null;
        }
        listener.onComplete(response);
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }
}
