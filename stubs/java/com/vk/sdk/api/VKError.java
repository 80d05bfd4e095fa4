package com.vk.sdk.api;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): a failed request.
 * VK_API_ERROR carries the API's own error in apiError; an HTTP failure carries httpError.
 */
public class VKError {
    public static final int VK_API_ERROR = -101;
    public static final int VK_CANCELED = -102;
    public static final int VK_REQUEST_HTTP_FAILED = -105;

    public final int errorCode;
    public VKError apiError;
    public Exception httpError;
    public String errorMessage;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
