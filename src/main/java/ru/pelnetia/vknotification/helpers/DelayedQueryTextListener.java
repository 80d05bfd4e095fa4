package ru.pelnetia.vknotification.helpers;

import android.os.AsyncTask;
import android.support.v7.widget.SearchView;

/**
 * A version of {@link SearchView.OnQueryTextListener} that only performs the query
 * after the user has stopped typing for a amount of time in ms.
 * To use, set it as the query listener for your {@link SearchView}.
 */
public class DelayedQueryTextListener implements SearchView.OnQueryTextListener {

    private long mDelayTime;

    /**
     * Only the newest pending wait. Each keystroke cancels the previous one, so only the final
     * text reaches onQueryTextChangeDelayed.
     */
    private WaitTask lastWaitTask;

    public DelayedQueryTextListener(long delayTime) {
        mDelayTime = delayTime;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // perform the default behavior just like the original listener
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String s) {
        synchronized (this) {
            // cancel(true) interrupts the sleep, and a cancelled AsyncTask never calls
            // onPostExecute.
            if (lastWaitTask != null)
            	lastWaitTask.cancel(true);
            
            lastWaitTask = new WaitTask();
            lastWaitTask.execute(s);
            
            return true;
        }
    }

    /**
     * Override this hook. It runs on the main thread with the text left after the delay.
     */
    public boolean onQueryTextChangeDelayed(String query) {
        return false;
    }

    private class WaitTask extends AsyncTask<String, Void, String> {
    	
        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(mDelayTime);
            } catch (InterruptedException e) {
                // do nothing
            }
            return params[0];
        }
        
        
        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	
        	onQueryTextChangeDelayed(result);
        }
        
    }
}
