package com.vk.sdk.api.httpClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): runs operations on
 * background threads.
 */
public class VKHttpClient {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void enqueueOperation(final VKHttpOperation operation) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                operation.start();
            }
        });
    }
}
