/*
 * The host's part, played by a Robolectric-run class: starts the push-server stand-in, hands the
 * plug-in the host's objects, starts AnzhiMarketPush and AnzhiPush as the market app does, and
 * prints what comes back. Run it with: mvn -B test -Dtest=HostExample
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravan.common.util.SystemUtils;
import com.priravan.plugin.framework.PluginActivityProxy;
import com.priravan.plugin.framework.PluginPage;
import com.priravan.plugin.push.AnzhiMarketPush;
import com.priravan.plugin.push.AnzhiPush;
import com.priravan.plugin.push.InvokeHolder;
import com.priravan.plugin.push.fixed.NotiManager;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.App.class)
public class HostExample {

	/** The device values the host hands the plug-in. */
	public static AnzhiPush createAnzhiPush(Context context) {
		int[] screen = SystemUtils.getScreenSize(context);
		return new AnzhiPush("session-1", "user-1", "860000000000001", "460000000000001",
				"02:00:00:00:00:01", Build.VERSION.SDK_INT, Build.MODEL,
				SystemUtils.getSupportedAbiFlags(), SystemUtils.getRomVersion(),
				screen[0] + "x" + screen[1], SystemUtils.getSimSerial(context),
				context.getPackageName(), 1);
	}

	/** The app that the example config offers version 5 of, installed at the given version. */
	public static void installTargetApp(Context context, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.notes";
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** The host's listener: each push is an app update, shown as a notification. */
	public static AnzhiMarketPush.OnShowPushListener notifyingListener(final Context context,
			final BlockingQueue<String> received) {
		return new AnzhiMarketPush.OnShowPushListener() {
			@Override
			public void onPush(int pid, String data) {
				JSONObject item;
				try {
					item = new JSONObject(data);
				} catch (JSONException e) {
					throw new IllegalArgumentException(e);
				}
				NotiManager.getInstance(context).notifyAppUpdatePush(pid, pid,
						item.optString("package_name"), item.optString("title"),
						item.optInt("version_code"), item.optString("version_name"), 0L,
						item.optString("icon"), item.optString("title"), item.optString("info"));
				received.add(pid + " " + data);
			}
		};
	}

	@Test
	public void run() throws Exception {
		PushServer server = PushServer.start(new File("stubs/data"));
		try {
			Application app = RuntimeEnvironment.getApplication();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			installTargetApp(app, 4);
			Host.PushConfig config = new Host.PushConfig();
			Host.PushService service = new Host.PushService();
			InvokeHolder.getInstance().setMainParams(config, new Host.Settings(),
					NotiManager.getInstance(app), service, app, Host.BuildOption.class);

			AnzhiMarketPush marketPush = new AnzhiMarketPush(Host.PushService.PUSH_LEVEL_CDN_WAKEUP);
			AnzhiPush push = createAnzhiPush(app);
			BlockingQueue<String> received = new LinkedBlockingQueue<String>();
			push.setTarget(marketPush);
			push.setListener(notifyingListener(app, received));
			push.trigger(app);

			String pushed = received.poll(60, TimeUnit.SECONDS);
			System.out.println("serial registered: " + push.getDeviceSn(app, false));
			System.out.println("push received: " + pushed);
			printNotifications(app);
			System.out.println("push service start: " + service.starts.poll(60, TimeUnit.SECONDS));
			showPage();
		} finally {
			server.stop();
		}
	}

	private static void printNotifications(Context context) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			View view = notification.contentView.apply(context, null);
			System.out.println("notification posted: title=" + text(context, view, "title")
					+ ", text=" + text(context, view, "text") + ", action=" + text(context, view, "action"));
		}
	}

	private static CharSequence text(Context context, View view, String id) {
		int res = context.getResources().getIdentifier(id, "id", context.getPackageName());
		return ((TextView) view.findViewById(res)).getText();
	}

	private static void showPage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PluginActivityProxy proxy = new PluginActivityProxy(activity);
		PluginPage page = new PluginPage() {
			@Override
			public void onCreate() {
				TextView view = new TextView(getActivity());
				view.setText("Hello from a plugin page");
				setPageContentView(view);
			}
		};
		proxy.startPage(page, new Intent());
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		System.out.println("page shown: " + ((TextView) content.getChildAt(0)).getText());
		page.finishPage();
		System.out.println("page finished, activity finishing: " + activity.isFinishing());
	}
}
