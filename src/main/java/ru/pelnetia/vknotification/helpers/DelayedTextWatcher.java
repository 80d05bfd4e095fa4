package ru.pelnetia.vknotification.helpers;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * A {@link TextWatcher} that only reports the text after the user has stopped typing for an
 * amount of time in ms. The TextWatcher twin of {@link DelayedQueryTextListener}.
 */
public abstract class DelayedTextWatcher implements TextWatcher {

    private long mDelayTime;
    private Handler mHandler = new Handler();
    private Runnable mPending;

    public DelayedTextWatcher(long delayTime) {
        mDelayTime = delayTime;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Each change cancels the pending call, so only the final text is reported.
        mHandler.removeCallbacks(mPending);
        mPending = new Runnable() {
            @Override
            public void run() {
                afterTextChangedDelayed(s);
            }
        };
        mHandler.postDelayed(mPending, mDelayTime);
    }

    /**
     * Runs on the main thread with the text left after the delay.
     */
    public abstract void afterTextChangedDelayed(Editable s);
}
