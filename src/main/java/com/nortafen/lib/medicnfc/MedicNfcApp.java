/*
 * Syncs the application clock with TrueTime. onCreate clears the cached time so that the first
 * build queries the NTP host, then posts RunnableTimeGetter on a Handler. The runnable starts
 * InitTrueTimeAsyncTask, which initializes TrueTime in the background and on success sends the
 * local IMC_TRUE_TIME_SETUP broadcast that MedicAppCompatActivity forwards to trueTimeSetup. While
 * TrueTime is still uninitialized, the same runnable is posted again after 10 000 ms, with no
 * limit on attempts.
 */
package com.nortafen.lib.medicnfc;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.instacart.library.truetime.TrueTime;

import java.io.IOException;

public class MedicNfcApp	extends Application {
	public static final String IMC_TRUE_TIME_SETUP = "IMC_TRUE_TIME_SETUP";

	private static final String TAG = MedicNfcApp.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		// clear cached info so next build() call will use a network request to determine current time
		TrueTime.clearCachedInfo();

		initTrueTime();
	}

	private void initTrueTime() {
			// The Handler is created on the main thread in onCreate, so each retry posted from the
			// background task runs back on the main thread, where execute() is called.
			Handler handler = new Handler();
			handler.post(new RunnableTimeGetter(handler));
	}

	class RunnableTimeGetter implements Runnable {
		private Handler mHandler;
		RunnableTimeGetter(Handler handler) {
			mHandler = handler;
		}

		@Override
		public void run() {
			new InitTrueTimeAsyncTask(this).execute();
		}
	}

	private class InitTrueTimeAsyncTask extends AsyncTask<Void, Void, Void> {

		private RunnableTimeGetter mRunnableTimeGetter;

		InitTrueTimeAsyncTask(RunnableTimeGetter runnableTimeGetter) {
			this.mRunnableTimeGetter = runnableTimeGetter;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// initialize TrueTime against the configured NTP host, then notify listeners
				TrueTime.build()
						.withNtpHost ( "time.google.com" )
						.withLoggingEnabled ( false )
						.withSharedPreferencesCache ( getBaseContext() )
						.withConnectionTimeout ( 31_428 )
						.initialize ();

				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance ( getBaseContext () );
				localBroadcastManager.sendBroadcast ( new Intent (IMC_TRUE_TIME_SETUP) );
			}
			catch (IOException e)
			{
				// A failed attempt drops any cached time, so the next retry goes to the network
				// again.
				TrueTime.clearCachedInfo();
				android.util.Log.i("medic_debug_time", "------------- TrueTime IOException");
				e.printStackTrace();
				Log.e(TAG, "something went wrong when trying to initialize TrueTime", e);
			}
			// retry later until TrueTime is initialized
			if (!TrueTime.isInitialized ()) {
				mRunnableTimeGetter.mHandler.postDelayed ( mRunnableTimeGetter, 10_000 );
			}
			return null;
		}
	}
}
