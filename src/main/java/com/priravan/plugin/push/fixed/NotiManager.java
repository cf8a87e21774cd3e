/*
 * Builds and posts status-bar notifications that advertise an app update, and fetches, caches and
 * scales the icon bitmaps they show. notifyAppUpdatePush is the entry point: it packs its
 * arguments into a PushInfo, picks a notification id per push, and builds click and button
 * PendingIntents. It then builds either a builder-based notification (before Jelly Bean) or a
 * custom RemoteViews layout, and posts it through notify. Icons come from getIconBitmap, which
 * looks for a cached file via loadLocalImage and getImageLocalPath, or else downloads through
 * downloadImage and download and saves the result with StorageUtils. Notification.Builder methods
 * are resolved by reflection once in the constructor, and getSystemNotification keeps its builder
 * in mBuilder, which getCustomNotification later reuses for actions.
 */
package com.priravan.plugin.push.fixed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.priravan.common.util.FileUtils;
import com.priravan.common.util.LogUtils;
import com.priravan.common.util.StringUtils;
import com.priravan.common.util.SystemUtils;
import com.priravan.plugin.push.AdvancedHttpClient;
import com.priravan.plugin.push.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Process-wide singleton; the Context passed to the first getInstance call is kept for every later
 * use.
 */
public class NotiManager {

	/**
	 * Starting value for update-push notification ids, which getAppUpdatePushNotificationId hands
	 * out upward from here.
	 */
	private static final int ID_APP_UPDATE_PUSH_MASK = 196607;

	private static NotiManager sInstance;

	/**
	 * Next update-push notification id to hand out; static so the sequence continues across calls,
	 * and guarded by the instance lock and the map lock in getAppUpdatePushNotificationId.
	 */
	private static int APP_UPDATE_PUSH_NOTIFICATION_ID = ID_APP_UPDATE_PUSH_MASK;

	private NotificationManager mNotiMgr;

	private Context mContext;

	/**
	 * URLs whose download is in progress; synchronized because background download threads remove
	 * entries while callers add them.
	 */
	private Set<String> currentIconTask = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Builder last created by getSystemNotification; getCustomNotification adds actions to
	 * whatever builder this holds.
	 */
	private Object mBuilder;

	private HashMap<Long, Integer> mAppNotificationIdMap;
	private HashMap<String, Integer> mPackageNotificationIdMap;
	private HashMap<String, Integer> mPushNotificationIdMap;
	/**
	 * Ids and notifications recorded by notify each time one is posted; the id set is synchronized
	 * and the SparseArray is guarded by locking on itself.
	 */
	private Set<Integer> mNotificationIds;
	private SparseArray<Notification> mNotifications;
	private Bitmap mNotificationIcon;
	private SparseArray<Long> mLastUpdateNotificationTimes;

	private HashMap<Long, Integer> mAppUpdatePushNotificationIdMap; // key push id for app update push message
	private HashMap<String, Integer> mAppUpdatePushPkgMap; // key pkg

	/**
	 * Creates the maps with small initial capacities and resolves the Notification.Builder methods
	 * by reflection once, so later builds only invoke cached Method objects.
	 */
	private NotiManager(Context context) {
		mContext = context;
		mNotiMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mAppNotificationIdMap = new HashMap<Long, Integer>(8);
		mPushNotificationIdMap = new HashMap<String, Integer>(4);
		mAppUpdatePushNotificationIdMap = new HashMap<Long, Integer>();
		mAppUpdatePushPkgMap = new HashMap<String, Integer>();
		mPackageNotificationIdMap = new HashMap<String, Integer>(8);
		mNotificationIds = Collections.synchronizedSet(new HashSet<Integer>(8));
		mNotifications = new SparseArray<Notification>(8);
		mLastUpdateNotificationTimes = new SparseArray<Long>(3);
		initReflect();
	}

	/**
	 * Synchronized so two threads calling this first at the same time cannot create two instances.
	 */
	public static synchronized NotiManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NotiManager(context);
		}
		return sInstance;
	}

	/**
	 * Looks up a resource of the given type by name in this app's package; Resources.getIdentifier
	 * returns 0 when no such resource exists, and callers pass that on unchecked.
	 */
	public int getResouseId(String resName, String resType) {
		Resources res = mContext.getResources();
		return res.getIdentifier(resName, resType,
				mContext.getPackageName());
	}

	/**
	 * Builds one update-push notification and posts it. The same pushId always maps to the same
	 * notification id, so posting the same push again replaces the earlier notification instead of
	 * adding another.
	 */
	public void notifyAppUpdatePush(int pushId, long aid, String pkg, String appName, int versionCode, String versionName, long length, String picUrl, String title, String info) {
		PushInfo pushInfo = new PushInfo();
		pushInfo.setPushId(pushId);
		pushInfo.setAppId(aid);
		pushInfo.setPackageName(pkg);
		pushInfo.setAppName(appName);
		pushInfo.setVersionCode(versionCode);
		pushInfo.setAppSize(length);
		pushInfo.setSmallImageWifiUrl(picUrl);
		pushInfo.setSmallImage3gUrl(picUrl);
		pushInfo.setTitle(title);
		pushInfo.setInfo(info);

		Notification noti;
		// The builder-based path uses the launcher icon; contentIcon -1 skips setSmallIcon and
		// progress -1 skips the progress bar.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // not support build extend bigview style notification system ui, return standard.
			noti = getSystemNotification(getResouseId("stat_logo", "drawable"), -1, getNotificationIcon(), -1, System.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL, title, title, info, getAppUpdatePushDetailsPendingIntent(pushInfo), null);
			notify(getAppUpdatePushNotificationId(pushId, pkg), noti);
		} else {
			// The single action list carries the update button into the custom layout and, through
			// addAction, into mBuilder if one exists.
			List<NotificationAction> actions = new ArrayList<NotificationAction>();
			int resId = getResouseId("notification_update", "drawable");
			NotificationAction actionUpdateOne = new NotificationAction(resId, "立即更新", getAppUpdatePushUpdateOnePendIntent(pushInfo));
			actions.add(actionUpdateOne);
			// allowSync is true, so an uncached icon is downloaded on the calling thread and this
			// call blocks until the download finishes or fails.
			Bitmap appIcon = getIconBitmap(picUrl, true);
			// Passing true and the action makes the custom layout show the update button in place
			// of the time and right icon.
			noti = getCustomNotification(getResouseId("stat_logo", "drawable"), -1, appIcon, 0, System.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL, title, title, info, getAppUpdatePushDetailsPendingIntent(pushInfo), null,
					true, actionUpdateOne, NOTIFICATION_CONTENT_SIZE, actions);
			notify(getAppUpdatePushNotificationId(pushId, pkg), noti);
		}
	}

	private Bitmap getIconBitmap(String iconUrl, boolean allowSync) {
		return getIconBitmap(iconUrl, allowSync, false);
	}

	/**
	 * Returns the icon for iconUrl scaled to 48dp, or null for an empty URL. The cache file name
	 * is the decimal string of iconUrl.hashCode(), so equal URLs share one file. With allowSync
	 * the image is fetched immediately; without it a background thread fetches it for a later call
	 * and the default downloading drawable is returned now.
	 */
	private Bitmap getIconBitmap(String iconUrl, boolean allowSync, boolean ignoreCurrentShowVer) {
		if (TextUtils.isEmpty(iconUrl)) {
			return null;
		}
		final String name = String.valueOf(iconUrl.hashCode());
		Drawable bgImage = loadLocalImage(mContext, name, false);
		Bitmap bm = null;
		// A missing file and a drawable that is not a BitmapDrawable both count as a cache miss.
		if (bgImage == null || !(bgImage instanceof BitmapDrawable)) {
			if (allowSync) {
				// The URL is marked in progress during the synchronous fetch so a concurrent
				// asynchronous caller for the same URL does not start a second download.
				currentIconTask.add(iconUrl);
				bgImage = downloadImage(mContext, name, iconUrl, false);
				LogUtils.e("dddddddddddddd " + bgImage);
				currentIconTask.remove(iconUrl);
				if (bgImage != null && bgImage instanceof BitmapDrawable) {
					bm = ((BitmapDrawable) bgImage).getBitmap();
				} else {
					bm = BitmapFactory.decodeResource(mContext.getResources(), getResouseId("notification_downloading_default", "drawable"));
				}
			} else {
				// download in the background and show the default icon meanwhile
				if (currentIconTask.add(iconUrl)) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							// The drawable returned here is ignored; the saved file is picked up
							// from the cache the next time this URL is requested.
							downloadImage(mContext, name, iconUrl, false);
							currentIconTask.remove(iconUrl);
						}
					}).start();
				}
				bm = BitmapFactory.decodeResource(mContext.getResources(), getResouseId("notification_downloading_default", "drawable"));
			}
		} else {
			bm = ((BitmapDrawable) bgImage).getBitmap();
		}
		// decodeResource returns null when the default drawable cannot be decoded, for example
		// when getResouseId returned 0.
		if (bm == null) {
			return null;
		}
		// createBitmap with the matrix produces a new bitmap of about 48dp per side, filtered
		// because the last argument is true.
		final Matrix m = scaleBitmap(bm);
		bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		return bm;
	}

	/**
	 * Passed as the timeout argument to AdvancedHttpClient.createDefaultClient.
	 */
	public static final int DOWNLOAD_IMAGE_TIMEOUT = 10;

	/**
	 * Convenience overloads supply the defaults: ICON_DEFAULT_IMAGELOAD type, isFilter true and
	 * isGif false.
	 */
	public Drawable downloadImage(final Context context, final String imageName, final String imageUrl, final boolean isScreenImage) {
		return downloadImage(context, imageName, imageUrl, isScreenImage, EImageLoaderType.ICON_DEFAULT_IMAGELOAD);
	}

	public Drawable downloadImage(final Context context, final String imageName, final String imageUrl, final boolean isScreenImage, final EImageLoaderType type) {
		return downloadImage(context, imageName, imageUrl, isScreenImage, type, true);
	}

	public Drawable downloadImage(final Context context, final String imageName, final String imageUrl, final boolean isScreenImage, final EImageLoaderType type, final boolean isFilter) {
		return downloadImage(context, imageName, imageUrl, isScreenImage, type, isFilter, false);
	}

	/**
	 * Returns a drawable for imageUrl, taken from the local cache or else downloaded, saved to the
	 * icon or screenshot store and decoded. Returns null when the URL or context is null, network
	 * info is unavailable, or no bitmap could be decoded. The HTTP client is created per call, and
	 * its connection manager is shut down before returning.
	 */
	public Drawable downloadImage(final Context context, final String imageName, final String imageUrl, final boolean isScreenImage, final EImageLoaderType type, final boolean isFilter, final boolean isGif) {
		Drawable d = null;
		if (imageUrl == null || context == null) {
			return d;
		}
		EImageLoaderType realType;
		// A null type falls back to the default type, whose -1 bounds mean no subsampling.
		if (type == null) {
			realType = EImageLoaderType.ICON_DEFAULT_IMAGELOAD;
		} else {
			realType = type;
		}
		Uri.parse(imageUrl);
		// A cache hit returns without touching the network.
		d = loadLocalImage(context, imageName, isScreenImage, realType);
		if (d != null) {
			return d;
		}
		InputStream is = null;
		AdvancedHttpClient httpClient = null;
		try {
			httpClient = AdvancedHttpClient.createDefaultClient(context, null, true, DOWNLOAD_IMAGE_TIMEOUT);
		} catch (AdvancedHttpClient.NetworkInfoUnavailableException e) {
			LogUtils.e(e);
			LogUtils.w("downloadImage NetworkInfoUnavailableException... url:" + imageUrl);
			return null;
		}
		// retryTimes 1 allows up to two GET attempts; result[0] is the response stream and
		// result[1] the Content-Length, and either may be null.
		Object[] result = download(httpClient, imageUrl, 1);
		is = (InputStream) result[0];
		Bitmap bm = null;
		if (isGif) {
			// The response is handed to the icon store before the stream is read here.
			StorageUtils.saveIcon(context, imageName, result);
			Movie movie = null;
			try {
				// The whole body is read into memory in 6 KB chunks, since Movie.decodeByteArray
				// needs the full byte array.
				byte[] b = new byte[6 * 1024];
				int len = -1;

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((len = is.read(b)) != -1) {
					baos.write(b, 0, len);
				}
				b = baos.toByteArray();

				movie = Movie.decodeByteArray(b, 0, b.length);

				baos.close();
			} catch (Exception e) {
				LogUtils.e(e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						LogUtils.e(e);
					}
				}
			}

			// When the first decode yields nothing, the image is fetched once more with no retry
			// and its bytes decoded again.
			if (movie == null) {
				try {
					is = (InputStream) download(httpClient, imageUrl, 0)[0];
					if (is != null) {
						byte[] b = new byte[6 * 1024];
						int len = -1;

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						while ((len = is.read(b)) != -1) {
							baos.write(b, 0, len);
						}
						b = baos.toByteArray();

						Movie.decodeByteArray(b, 0, b.length);

						baos.close();
					}
				} catch (IOException e) {
					LogUtils.e(e);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							LogUtils.e(e);
						}
					}
				}
			}
		} else if (is != null) {
			String realImagePath;
			// The save helpers receive the whole result array and return the stored file path, or
			// null when saving failed.
			if (isScreenImage) {
				realImagePath = StorageUtils.saveScreenshot(context, imageName, result);
			} else {
				realImagePath = StorageUtils.saveIcon(context, imageName, result);
			}

			// Without a stored file the bitmap is decoded straight from the response stream; if
			// that also fails, the URL is fetched once more with no retry and decoded from the new
			// stream.
			if (realImagePath == null) {
				is = (InputStream) result[0];
				if (is != null) {
					bm = getSampleImage(is, realType.getIconWidth(), realType.getIconHeight());
				}

				LogUtils.w("downloadImage img path is null bm:" + bm);
				if (bm == null) {
					is = (InputStream) download(httpClient, imageUrl, 0)[0];
					if (is != null) {
						bm = getSampleImage(is, realType.getIconWidth(), realType.getIconHeight());
					}
				}
			} else {
				// Decoding from the saved file passes the type's bounds, so subsampling applies
				// when the type has positive bounds.
				bm = getSampleImage(realImagePath, realType.getIconWidth(), realType.getIconHeight());
			}

			// Closes whichever stream is held in is at this point; exceptions from close are only
			// logged.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					LogUtils.e(e);
				}
			}

			if (bm != null && context != null) {
				d = new BitmapDrawable(context.getResources(), bm);
			}
			LogUtils.w("downloadImage d:" + d + " bm:" + bm + " url:" + imageUrl);
		}
		// Reached on every path after the client was created, including the GIF path, so the
		// connection manager is shut down once per call.
		if (httpClient != null) {
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (NullPointerException e) {
				LogUtils.e(e);
			}
		}
		return d;
	}

	/**
	 * Issues a GET for url and returns {InputStream, Integer contentLength}; both are null unless
	 * a 200 response with an entity arrived. A non-200 status, a missing entity or an exception
	 * each uses up one retry, so retryTimes n gives at most n+1 attempts. The caller owns the
	 * returned stream and must close it.
	 */
	public Object[] download(AdvancedHttpClient httpClient, String url, int retryTimes) {
		InputStream is = null;
		Integer length = null;
		while (true) {
			try {
				// A null client or an empty URL returns at once without using any retry.
				if (httpClient == null || StringUtils.isEmpty(url)) {
					return new Object[] { is, length };
				}
				URL mUrl = new URL(url);
				// Rebuilding the URI from the URL's parts lets the multi-argument URI constructor
				// quote characters that are illegal in a URI, such as spaces in the path, which
				// new URI(String) would reject.
				URI uri = new URI(mUrl.getProtocol(), mUrl.getUserInfo(), mUrl.getHost(), mUrl.getPort(), mUrl.getPath(), mUrl.getQuery(), mUrl.getRef());
				HttpGet httpGet = new HttpGet(uri);

				LogUtils.v("Download with proxy " + httpClient.getProxyParam());

				HttpResponse httpResponse = httpClient.executeWithRetry(httpGet);
				// A null response or status line returns at once and is not retried.
				if (httpResponse == null || httpResponse.getStatusLine() == null) {
					return new Object[] { is, length };
				}

				int httpCode = httpResponse.getStatusLine().getStatusCode();
				if (httpCode == HttpStatus.SC_OK) {
					Header lengthHeader = httpResponse.getFirstHeader("Content-Length");
					if (lengthHeader != null) {
						String lengthStr = lengthHeader.getValue();
						// A missing or non-numeric Content-Length leaves length null; the download
						// still proceeds.
						try {
							length = Integer.parseInt(lengthStr);
						} catch (Exception e) {
							LogUtils.e(e);
						}
					}
					HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null) {
						is = httpEntity.getContent();
						// Only a 200 response with an entity leaves the loop holding a stream.
						break;
					}
				} else {
					LogUtils.w("Download httpCode = " + httpCode);
				}
			} catch (Exception e) {
				LogUtils.e(e);
			}
			if (retryTimes <= 0) {
				break;
			}
			retryTimes--;
		}
		return new Object[] { is, length };
	}

	/*
	 * Scale notification icon to 48dp.
	 */
	private Matrix scaleBitmap(Bitmap bm) {
		// Returns a matrix that scales bm to 48dp in each dimension independently, so a non-square
		// image is stretched to a square. Example: density 2.0 and a 144x96 bitmap give scales
		// 96/144 ≈ 0.667 and 96/96 = 1, so the result is 96x96 pixels. A zero side is divided as
		// 1, and any exception leaves an identity scale.
		float densityScale = mContext.getResources().getDisplayMetrics().density;
		final float defaultSize = 48;
		final Matrix m = new Matrix();
		try {
			m.setScale(defaultSize * densityScale / (float) (bm.getWidth() == 0 ? 1 : bm.getWidth()), defaultSize * densityScale / (float) (bm.getHeight() == 0 ? 1 : bm.getHeight()));
		} catch (Exception e) {
			LogUtils.e(e);
			m.setScale(1, 1);
		}
		return m;
	}

	/**
	 * Target decode bounds for images; the -1 bounds of ICON_DEFAULT_IMAGELOAD make getSampleImage
	 * skip the bounds pass and decode at full size.
	 */
	public static enum EImageLoaderType {
		ICON_DEFAULT_IMAGELOAD(-1, -1);

		private int mIconWidth;
		private int mIconHeight;

		private EImageLoaderType(int iconWidth, int iconHeight) {
			mIconWidth = iconWidth;
			mIconHeight = iconHeight;
		}

		public int getIconWidth() {
			return mIconWidth;
		}

		public int getIconHeight() {
			return mIconHeight;
		}
	}

	/**
	 * Content text size in dip, applied to the custom layout's text view on Jelly Bean and later.
	 */
	public static final int NOTIFICATION_CONTENT_SIZE = 14;

	/**
	 * Convenience overload without the right-hand button or actions.
	 */
	public Notification getCustomNotification(int statusbarIcon, int contentIcon, Bitmap largeIcon, int progress, long when, int flags, CharSequence ticker, CharSequence title, CharSequence content, PendingIntent pendingIntent,
			PendingIntent deleteIntent) {
		return getCustomNotification(statusbarIcon, contentIcon, largeIcon, progress, when, flags, ticker, title, content, pendingIntent, deleteIntent, false, null, NOTIFICATION_CONTENT_SIZE, null);
	}

	/**
	 * Builds a notification whose collapsed view is a RemoteViews layout looked up by name and
	 * filled with the given icon, title and content. With showRightButton and a non-null action,
	 * the action's button replaces the time and right icon. Otherwise the time of when is shown as
	 * HH:mm and the button is hidden.
	 */
	public Notification getCustomNotification(int statusbarIcon, int contentIcon, Bitmap largeIcon, int progress, long when, int flags, CharSequence ticker, CharSequence title, CharSequence content, PendingIntent pendingIntent,
			PendingIntent deleteIntent, boolean showRightButton, NotificationAction action, int contentSize, List<NotificationAction> actions) {
		Notification notification = new Notification();
		notification.tickerText = StringUtils.getHighLightTextByHtml(ticker, null);
		notification.icon = statusbarIcon;

		notification.flags = flags;
		if (deleteIntent != null) {
			notification.deleteIntent = deleteIntent;
		}
		notification.contentIntent = pendingIntent;

		// A non-empty value for the system property selects the alternative layout; the view ids
		// below are looked up by the same names in either layout.
		RemoteViews cv = null;
		// if is miui ui
		if (!TextUtils.isEmpty(SystemUtils.getSystemProperty("ro.miui.ui.version.code"))) {
			cv = new RemoteViews(mContext.getPackageName(), getResouseId("notification_standard_to_miui", "layout"));
		} else {
			cv = new RemoteViews(mContext.getPackageName(), getResouseId("notification_standard", "layout"));
		}

		cv.setImageViewBitmap(getResouseId("icon", "id"), largeIcon);
		cv.setTextViewText(getResouseId("title", "id"), StringUtils.getHighLightTextByHtml(title));
		cv.setTextViewText(getResouseId("text", "id"), StringUtils.getHighLightTextByHtml(content));
		// setTextViewTextSize exists only from API 16, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			cv.setTextViewTextSize(getResouseId("text", "id"), TypedValue.COMPLEX_UNIT_DIP, contentSize);
		}
		if (showRightButton) {
			if (action != null) {
				// setTextViewCompoundDrawables also needs API 16; on older versions the button
				// shows only its title.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					cv.setTextViewCompoundDrawables(getResouseId("action", "id"), 0, action.getIcon(), 0, 0);
				}
				cv.setTextViewText(getResouseId("action", "id"), action.getTitle());
				cv.setOnClickPendingIntent(getResouseId("action", "id"), action.getActionIntent());
				cv.setViewVisibility(getResouseId("action", "id"), View.VISIBLE);
				cv.setViewVisibility(getResouseId("right_icon", "id"), View.GONE);
				cv.setViewVisibility(getResouseId("time", "id"), View.GONE);
			}
		} else {
			SimpleDateFormat sFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			String format = sFormat.format(new Date(when));
			cv.setTextViewText(getResouseId("time", "id"), format);
			cv.setViewVisibility(getResouseId("action", "id"), View.GONE);
			cv.setViewVisibility(getResouseId("time", "id"), View.VISIBLE);
			cv.setViewVisibility(getResouseId("right_icon", "id"), View.VISIBLE);
		}

		// The actions go to the builder held in mBuilder, which only getSystemNotification sets;
		// the notification returned here is assembled directly. Each failure is logged and the
		// remaining actions are still tried.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mBuilder != null && actions != null) {
			for (NotificationAction action2 : actions) {
				try {
					addAction.invoke(mBuilder, action2.getIcon(), action2.getTitle(), action2.getActionIntent());
				} catch (Exception e) {
					LogUtils.e(e);
				}
			}
		}

		// With no big content view, the notification shows only the custom collapsed layout.
		notification.bigContentView = null;
		notification.contentView = cv;

		return notification;
	}

	/**
	 * Records the id and notification before posting them; a null notification is ignored, and
	 * failures from the system NotificationManager are logged, not thrown. Posting with an id
	 * already in use replaces that notification.
	 */
	private void notify(int id, Notification notification) {
		if (notification != null) {
			mNotificationIds.add(id);
			synchronized (mNotifications) {
				mNotifications.put(id, notification);
			}

			try {
				if (mNotiMgr != null) {
					mNotiMgr.notify(id, notification);
				}
			} catch (Exception e) {
				LogUtils.e(e);
			}
		}
	}

	/**
	 * 获取点击进入更新pendingintent
	 */
	public PendingIntent getAppUpdatePushUpdateOnePendIntent(PushInfo pushInfo) {
		// Builds the PendingIntent for the update button as a service intent carrying a
		// main-activity intent. That intent in turn carries a child intent naming the package to
		// update and the push id prefixed with "UPDATE:". The request code is the update-push
		// notification id, which is also passed to the service as notification_id.
		Intent newIntent = new Intent();
		newIntent.setComponent(new ComponentName(mContext, "com.priravan.market.ui.MainActivity"));
		newIntent.putExtra("TAB_INDEX", 4);
		Intent childIntent = new Intent();
		childIntent.setComponent(new ComponentName(mContext, "com.priravan.market.ui.AppUpdateActivity"));
		childIntent.putExtra("UPDATE_PKG", pushInfo.getPackageName());
		childIntent.putExtra("APP_UPDATE_PUSH_ID", "UPDATE:" + pushInfo.getPushId());
		newIntent.putExtra("EXTRA_CHILD_INTENT", childIntent);

		Intent intent = new Intent();
		intent.setComponent(new ComponentName(mContext, "com.priravan.market.app.MarketService"));
		intent.putExtra("EXTRA_MAIN_INTENT", newIntent);
		intent.putExtra("EXTRA_OPT_TYPE", 10);
		intent.putExtra("EXTRA_PUSH_INFO", "UPDATE:" + pushInfo.getPushId());
		// Looks up or allocates the id in the same map that notifyAppUpdatePush uses, keyed by the
		// value passed here.
		int notificationId = getAppUpdatePushNotificationId(pushInfo.getId(), pushInfo.getPackageName());
		intent.putExtra("notification_id", notificationId);
		// Setting the action to the current time makes each intent differ from earlier ones under
		// Intent.filterEquals, so each call gets a new PendingIntent carrying these extras.
		intent.setAction(String.valueOf(System.currentTimeMillis()));
		return PendingIntent.getService(mContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Returns the notification id for pushId, allocating the next counter value on first use and
	 * also recording it under packageName. Ids 196607 through 262141 are handed out in turn, 65535
	 * in all. When the counter reaches 262142, it is reset to 196607 and 0 is returned for that
	 * push.
	 */
	private synchronized int getAppUpdatePushNotificationId(long pushId, String packageName) {
		synchronized (mAppUpdatePushNotificationIdMap) {
			Integer nid = mAppUpdatePushNotificationIdMap.get(pushId);
			if (nid != null) {
				return nid;
			}
			nid = NotiManager.APP_UPDATE_PUSH_NOTIFICATION_ID++;
			if (nid >= 262142) {
				LogUtils.w("More than " + ID_APP_UPDATE_PUSH_MASK + " notification ID for push message were dispatched. Is it normal?");
				NotiManager.APP_UPDATE_PUSH_NOTIFICATION_ID = ID_APP_UPDATE_PUSH_MASK;
				nid = 0;
			}
			mAppUpdatePushNotificationIdMap.put(pushId, nid);
			mAppUpdatePushPkgMap.put(packageName, nid);
			return nid;
		}
	}

	/**
	 * Lazily decodes the launcher drawable, scales it to 48dp and caches it; if the resource
	 * cannot be decoded the field stays null and the next call tries again.
	 */
	private Bitmap getNotificationIcon() {
		if (mNotificationIcon == null) {
			try {
				mNotificationIcon = BitmapFactory.decodeResource(mContext.getResources(), getResouseId("ic_launcher", "drawable"));
				final Matrix m = scaleBitmap(mNotificationIcon);
				mNotificationIcon = Bitmap.createBitmap(mNotificationIcon, 0, 0, mNotificationIcon.getWidth(), mNotificationIcon.getHeight(), m, true);
			} catch (Exception e) {

			}
		}
		return mNotificationIcon;
	}

	/**
	 * 获取点击进入应用详情pendingintent
	 */
	public PendingIntent getAppUpdatePushDetailsPendingIntent(PushInfo pushInfo) {
		// Builds an activity intent for a details URI carrying the package name, limited by
		// setPackage to components of this app. The request code is the push id cast to int, so
		// each push id keeps its own PendingIntent.
		Intent intent = new Intent();
		intent.setData(Uri.parse(String.format("anzhimarket://details?id=%s", pushInfo.getPackageName())));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage(mContext.getPackageName());
		return PendingIntent.getActivity(mContext, (int) pushInfo.getPushId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Overload without actions.
	 */
	public Notification getSystemNotification(int statusbarIcon, int contentIcon, Bitmap largeIcon, int progress, long when, int flags, CharSequence ticker, CharSequence title, CharSequence content, PendingIntent pendingIntent,
			PendingIntent deleteIntent) {
		return getSystemNotification(statusbarIcon, contentIcon, largeIcon, progress, when, flags, ticker, title, content, pendingIntent, deleteIntent, null);
	}

	/**
	 * Notification.Builder and its methods, resolved by initReflect; any that could not be found
	 * stay null.
	 */
	private Class classBuilder;
	private Method setSmallIcon;
	private Method setLargeIcon;
	private Method setTicker;
	private Method setWhen;
	private Method setOngoing;
	private Method setAutoCancel;
	private Method setContentText;
	private Method setContentTitle;
	private Method setProgress;
	private Method setContentIntent;
	private Method setDeleteIntent;
	private Method getNotification;
	private Method addAction;
	private Constructor mConstructor;

	/**
	 * From Ice Cream Sandwich on, resolves the builder class, its setters and its Context
	 * constructor; addAction is looked up only from Jelly Bean. Lookup stops at the first missing
	 * method, leaving that field and all later ones null, which getSystemNotification then meets
	 * as a NullPointerException.
	 */
	private void initReflect() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				classBuilder = Class.forName("android.app.Notification$Builder");
				if (classBuilder != null) {
					setSmallIcon = classBuilder.getMethod("setSmallIcon", int.class, int.class);
					setLargeIcon = classBuilder.getMethod("setLargeIcon", Bitmap.class);
					setTicker = classBuilder.getMethod("setTicker", CharSequence.class);
					setWhen = classBuilder.getMethod("setWhen", long.class);
					setOngoing = classBuilder.getMethod("setOngoing", boolean.class);
					setAutoCancel = classBuilder.getMethod("setAutoCancel", boolean.class);
					setContentText = classBuilder.getMethod("setContentText", CharSequence.class);
					setContentTitle = classBuilder.getMethod("setContentTitle", CharSequence.class);
					setProgress = classBuilder.getMethod("setProgress", int.class, int.class, boolean.class);
					setContentIntent = classBuilder.getMethod("setContentIntent", PendingIntent.class);
					setDeleteIntent = classBuilder.getMethod("setDeleteIntent", PendingIntent.class);
					getNotification = classBuilder.getMethod("getNotification");
					mConstructor = classBuilder.getConstructor(Context.class);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						addAction = classBuilder.getMethod("addAction", int.class, CharSequence.class, PendingIntent.class);
					}
				} else {
					LogUtils.e("classBuilder is null!");
				}
			} catch (ClassNotFoundException e) {
				LogUtils.e(e);
			} catch (NoSuchMethodException e) {
				LogUtils.e(e);
			} catch (IllegalArgumentException e) {
				LogUtils.e(e);
			}
		}
	}

	/**
	 * Builds a notification through the reflected Notification.Builder when available, else
	 * through the legacy constructor and setLatestEventInfo. Each optional setter runs only for a
	 * usable value: largeIcon non-null, contentIcon above 0, when above 0, progress 0 or more with
	 * a maximum of 100. Any caught reflection failure, including a null Method or constructor,
	 * falls through to the legacy path.
	 */
	public Notification getSystemNotification(int statusbarIcon, int contentIcon, Bitmap largeIcon, int progress, long when, int flags, CharSequence ticker, CharSequence title, CharSequence content, PendingIntent pendingIntent,
			PendingIntent deleteIntent, List<NotificationAction> actions) {
		Notification notification = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				// The new builder replaces the shared mBuilder, which getCustomNotification later
				// reuses.
				mBuilder = mConstructor.newInstance(mContext);
				if (mBuilder != null) {
					if (largeIcon != null) {
						setLargeIcon.invoke(mBuilder, largeIcon);
					}
					if (contentIcon > 0) {
						setSmallIcon.invoke(mBuilder, contentIcon, 0);
					}
					if (ticker != null) {
						setTicker.invoke(mBuilder, StringUtils.getHighLightTextByHtml(ticker, null));
					}
					if (when > 0) {
						setWhen.invoke(mBuilder, when);
					}
					// flags is compared by equality, so a value that combines auto-cancel with
					// another flag sets neither behavior.
					if (flags == Notification.FLAG_AUTO_CANCEL) {
						setAutoCancel.invoke(mBuilder, true);
					} else if (flags == Notification.FLAG_ONGOING_EVENT) {
						setOngoing.invoke(mBuilder, true);
					}

					if (title != null) {
						CharSequence spannedTitle = StringUtils.getHighLightTextByHtml(title);
						setContentTitle.invoke(mBuilder, spannedTitle);
					}
					if (content != null) {
						CharSequence spannedContent = StringUtils.getHighLightTextByHtml(content);
						setContentText.invoke(mBuilder, spannedContent);
					}

					if (progress >= 0) {
						setProgress.invoke(mBuilder, 100, progress, false);
					}

					if (pendingIntent != null) {
						setContentIntent.invoke(mBuilder, pendingIntent);
					}
					if (deleteIntent != null) {
						setDeleteIntent.invoke(mBuilder, deleteIntent);
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mBuilder != null && actions != null) {
						for (NotificationAction action2 : actions) {
							// A failing action here leaves the builder path through the catch
							// blocks and falls back to the legacy notification.
							addAction.invoke(mBuilder, action2.getIcon(), action2.getTitle(), action2.getActionIntent());
						}
					}

					notification = (Notification) getNotification.invoke(mBuilder);
					// The status-bar icon and time are written onto the built object, overriding
					// the builder; when is written even when it is 0 or less.
					notification.icon = statusbarIcon;
					notification.when = when;

					return notification;
				}
			} catch (IllegalArgumentException e) {
				LogUtils.e(e);
			} catch (IllegalAccessException e) {
				LogUtils.e(e);
			} catch (InvocationTargetException e) {
				LogUtils.e(e);
			} catch (InstantiationException e) {
				LogUtils.e(e);
			} catch (NullPointerException e) {
				LogUtils.e(e);
			}
		}

		// Reached below Ice Cream Sandwich or after a caught failure above; actions, large icon
		// and progress are not applied on this path.
		notification = new Notification(statusbarIcon, ticker, when);
		notification.tickerText = StringUtils.getHighLightTextByHtml(ticker, null);
		notification.flags = flags;
		if (deleteIntent != null) {
			notification.deleteIntent = deleteIntent;
		}

		notification.setLatestEventInfo(mContext, StringUtils.getHighLightTextByHtml(title, null), StringUtils.getHighLightTextByHtml(content, null), pendingIntent);

		notification.when = when;
		return notification;
	}

	/**
	 * Loads a cached image with the default type, returning null when no readable cached file
	 * exists.
	 */
	public static Drawable loadLocalImage(Context context, String readableImageName, boolean isScreenImage) {
		return loadLocalImage(context, readableImageName, isScreenImage, EImageLoaderType.ICON_DEFAULT_IMAGELOAD);
	}

	/**
	 * Resolves the cached file with getImageLocalPath and decodes it, subsampled to the type's
	 * bounds; returns null for a null context, no readable file, or a failed decode.
	 */
	public static Drawable loadLocalImage(Context context, String readableImageName, boolean isScreenImage, EImageLoaderType type) {
		if (context == null) {
			return null;
		}
		EImageLoaderType realType;
		if (type == null) {
			realType = EImageLoaderType.ICON_DEFAULT_IMAGELOAD;
		} else {
			realType = type;
		}
		Drawable drawable = null;
		String realImagePath = getImageLocalPath(context, readableImageName, isScreenImage);
		if (realImagePath == null) {
			return drawable;
		}

		Bitmap bm = getSampleImage(realImagePath, realType.getIconWidth(), realType.getIconHeight());
		if (bm != null && context != null) {
			drawable = new BitmapDrawable(context.getResources(), bm);
		}
		return drawable;
	}

	/**
	 * Tries the primary icon or screenshot path first. When that is null or unreadable and
	 * external storage is available, tries the SD card cache path. Returns null when neither is
	 * readable.
	 */
	public static String getImageLocalPath(Context context, String readableImageName, boolean isScreenImage) {
		String realImagePath = null;
		if (isScreenImage) {
			realImagePath = StorageUtils.getScreenshotPath(context, readableImageName);
		} else {
			realImagePath = StorageUtils.getIconPath(context, readableImageName);
		}
		if (realImagePath == null || !FileUtils.isReadable(realImagePath)) {
			if (!StorageUtils.isSDCardAvailable()) {
				return null;
			}
			// fall back to the SD card cache
			if (isScreenImage) {
				realImagePath = StorageUtils.getScreenShotCachePath(context, readableImageName);
			} else {
				realImagePath = StorageUtils.getIconCachePath(context, readableImageName);
			}
			if (realImagePath == null || !FileUtils.isReadable(realImagePath)) {
				return null;
			}
		}
		return realImagePath;
	}

	/**
	 * Decodes filePath as an RGB_565 bitmap, which takes 2 bytes per pixel instead of 4 for
	 * ARGB_8888. With positive bounds, a first pass reads only the size, and inSampleSize is the
	 * smaller of the rounded width and height ratios, at least 1. Example: a 400x300 file with
	 * bounds 100x100 gives round(4.0)=4 and round(3.0)=3, so the sample size is 3. Errors and
	 * OutOfMemoryError return null.
	 */
	public static Bitmap getSampleImage(String filePath, int maxWidth, int maxHeight) {
		Bitmap b = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		int sample = 1;
		if (maxWidth > 0 && maxHeight > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			options.inJustDecodeBounds = false;
			// Calculate inSampleSize
			final int height = options.outHeight;
			final int width = options.outWidth;
			sample = Math.max(Math.min(Math.round((float) width / (float) maxWidth), Math.round((float) height / (float) maxHeight)), 1);
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		options.inInputShareable = true;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = false;
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(new File(filePath));
			if (fs != null) {
				// Below API 18 the file is decoded through its file descriptor; from API 18 on,
				// through the stream.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					b = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
				} else {
					b = BitmapFactory.decodeStream(fs, null, options);
				}
			}
		} catch (OutOfMemoryError e) {
			LogUtils.e(e);
		} catch (Exception e) {
			LogUtils.e(e);
			b = null;
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (Exception e) {
					LogUtils.e(e);
				}
			}
		}
		return b;
	}

	/**
	 * Decodes the whole stream at full size as RGB_565 and closes it after decoding; if decoding
	 * throws, null is returned and the stream is left for the caller to close.
	 */
	public static Bitmap getSampleImage(InputStream is, int maxWidth, int maxHeight) {
		Bitmap b = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inInputShareable = true;
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = false;
			b = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (OutOfMemoryError e) {
			LogUtils.e(e);
		} catch (Exception e) {
			LogUtils.e(e);
			b = null;
		}
		return b;
	}
}
