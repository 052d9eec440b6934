package com.skplanet.fido.uaf.tidclient.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Fetches the advertising ID once per process, caches it in static fields and saves it through
 * PrefStore. Callbacks run on the main thread.
 */
public class AdvertisingIdHelper {
	public static interface AdIdCallback {
		public void onAdvertisingId(String adId);
	}

	/**
	 * Runs on a worker thread because getAdvertisingIdInfo blocks and must not be called on the
	 * main thread.
	 */
	static class AdIdFetchTask implements Runnable {
		class AdIdPostTask implements Runnable {
			final AdIdFetchTask fetchTask;
			AdIdPostTask(AdIdFetchTask fetchTask) {
				this.fetchTask = fetchTask;
			}
			@Override
			public void run() {
				// The cache flag and the saved value are updated on the main thread through the
				// Handler post.
				fetched = true;
				RpLog.logChunked("ADID", "GET ADID : " + advertisingId);
				storeAdvertisingId(fetchTask.context, advertisingId, fetchTask.callback);
			}
		}

		final Context context;
		final AdIdCallback callback;

		AdIdFetchTask(Context context, AdIdCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		@Override
		public void run() {
			try {
				Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				advertisingId = adInfo.getId();

			} catch (IOException|GooglePlayServicesNotAvailableException|GooglePlayServicesRepairableException|NullPointerException e) {
				// A failed lookup caches null. storeAdvertisingId then saves and returns the saved
				// ID, or a random UUID if none is saved, instead.
				advertisingId = null;
			}
			new Handler(Looper.getMainLooper()).post(new AdIdPostTask(this));
		}
	}

	public static String packageName;
	static boolean fetched = false;
	static String advertisingId = null;

	/**
	 * After a completed fetch, later calls answer synchronously from the cache. Each call made
	 * while a fetch is still running starts another thread.
	 */
	public synchronized static void fetchAdvertisingId(Context context, AdIdCallback callback) {
		packageName = context.getPackageName();
		if (fetched) {
			if (callback != null) {
				callback.onAdvertisingId(TextUtils.isEmpty(advertisingId)
						? PrefStore.getInstance(context).getAdvertisingId() : advertisingId);
			}
			return;
		}

		RpLog.logChunked("ADID", "SAVE ADID : " + PrefStore.getInstance(context).getAdvertisingId());
		new Thread(new AdIdFetchTask(context, callback)).start();
	}


	/**
	 * A null or empty adId is replaced with the saved ID, or a random UUID if none is saved, so
	 * neither the saved value nor the callback argument is ever empty.
	 */
	static void storeAdvertisingId(Context context, String adId, AdIdCallback callback) {
		if (TextUtils.isEmpty(adId)) {
			adId = PrefStore.getInstance(context).getAdvertisingId();
		}
		if (TextUtils.isEmpty(adId)) {
			adId = UUID.randomUUID().toString();
		}

		PrefStore.getInstance(context).setAdvertisingId(adId);
		if (callback != null) {
			callback.onAdvertisingId(adId);
		}
	}


}
