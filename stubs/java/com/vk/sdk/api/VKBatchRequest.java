package com.vk.sdk.api;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): several requests
 * whose listener hears once, after all have answered, or on the first failure.
 */
public class VKBatchRequest {
    private final VKRequest[] mRequests;

    public VKBatchRequest(VKRequest... requests) {
        mRequests = requests;
    }

    public void executeWithListener(final VKBatchRequestListener listener) {
        final VKResponse[] responses = new VKResponse[mRequests.length];
        final int[] left = {mRequests.length};
        final boolean[] failed = {false};
        for (int i = 0; i < mRequests.length; i++) {
            final int index = i;
            mRequests[i].executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    responses[index] = response;
                    if (--left[0] == 0 && !failed[0]) listener.onComplete(responses);
                }

                @Override
                public void onError(VKError error) {
                    if (!failed[0]) listener.onError(error);
                    failed[0] = true;
                }
            });
        }
    }

    public static abstract class VKBatchRequestListener {
        public abstract void onComplete(VKResponse[] responses);

        public abstract void onError(VKError error);
    }
}
