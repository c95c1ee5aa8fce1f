/*
 * Background task that polls a TagCommController once per second and reports tag presence to a
 * TagPresenceWatcherListener. It passes 1 while the tag stays present and 0 once it is gone;
 * cancellation or an interrupted sleep ends polling without sending 0.
 */
package com.nortafen.lib.medicnfc;

import android.os.AsyncTask;
import android.os.Build;

public class TagPresenceWatcher extends AsyncTask<TagCommController, Integer, Void>
{
    private TagPresenceWatcherListener mListener;

    public TagPresenceWatcher(TagPresenceWatcherListener aListener)
    {
        super();
        mListener = aListener;
    }
    protected void run(TagCommController aTagController)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // On Honeycomb and later, execute queues on the serial executor, so the thread pool
            // lets polling run alongside other tasks.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aTagController);
        }
        else
        {
            execute(aTagController);
        }
    }
    @Override
    protected Void doInBackground(TagCommController... params)
    {
        TagCommController con = params[0];
        while (con.isTagPresent())
        {
            publishProgress(1);
            try {
                Thread.sleep(1000);
            } catch(Exception e) {
                return null;
            }
            if (isCancelled())
                return null;
        }
        publishProgress(0);
        return null;
    }
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        mListener.onProgressUpdateTagPresenceWatcher(values[0]);
    }
    @Override
    protected void onCancelled()
    {
        mListener.onCancelledTagPresenceWatcher();
    }
}
