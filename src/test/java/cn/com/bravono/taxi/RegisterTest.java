/*
 * Runs a full driver registration from the login screen against the test server, with Robolectric
 * shadows playing the web view, content resolver and package manager. The Pictures provider and
 * store() play the device picture store: store() ties a URI to a real PNG so a query gives its
 * path and an input stream reads its bytes. The main test walks the terms page, city pick, camera
 * and gallery photos, a code sent to another number, a submit with the server port closed and a
 * real submit, then checks the saved session and the server's driver record with both uploaded
 * images. The second test checks that MainService keeps the city chosen in the app's list and
 * ignores a city-switch broadcast from another package.
 */
package cn.com.bravono.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;

import cn.com.bravono.taxi.common.CitySelectActivity;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.service.MainService;
import cn.garviria.driver.R;

/** Registration from the login screen: terms page, city list, camera and gallery photos, SMS code, upload. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends ServerTestBase {

	/** The device's picture store as the camera and the gallery use it: each row a file (its stream: see store). */
	public static class Pictures extends ContentProvider {
		/**
		 * Static, so rows persist across provider instances and tests; insert hands out size + 1
		 * as the next id.
		 */
		static final Map<Long, File> rows = new HashMap<Long, File>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// The row is reserved with no file; store() must fill it before query, which calls
			// getPath on it.
			long id = rows.size() + 1;
			rows.put(id, null);
			return ContentUris.withAppendedId(uri, id);
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// One row is returned whatever projection or selection is asked, looked up by the
			// URI's trailing id.
			c.addRow(new Object[] { rows.get(ContentUris.parseId(uri)).getPath() });
			return c;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Puts the file in the picture store under uri, as the camera or the gallery leaves it. */
	private static void store(Activity screen, Uri uri, final File file) {
		// The URI's id keys the row so query gives this file's path, and the supplier lets
		// openInputStream on the same URI read its bytes.
		Pictures.rows.put(ContentUris.parseId(uri), file);
		shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				// The supplier cannot throw checked exceptions, so a missing file is wrapped.
				throw new IllegalStateException(e);
			}
		});
	}

	private static File picture(String name, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				// Adding x * y, at most 63 * 47 = 2961, keeps the pixels from being uniform, and
				// the two base colours make the two files differ.
				image.setRGB(x, y, rgb + x * y);
			}
		}
		File file = new File(Files.createTempDirectory("pic").toFile(), name);
		ImageIO.write(image, "png", file);
		return file;
	}

	/** Clicks the photo view and picks the dialog's item (0 camera, 1 gallery). */
	private static IntentForResult choose(RegisterActivity reg, int view, int item) {
		reg.findViewById(view).performClick();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_list);
		shadowOf(items).performItemClick(item);
		// The request that the pick started; its intent is what receiveResult answers later.
		return shadowOf(reg).getNextStartedActivityForResult();
	}

	/** Another installed app broadcasts the city-switch action with a city of its own. */
	private static void cityFromAnotherApp(Application app) throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// Installing the package lets createPackageContext return a context for it, so the
		// broadcast comes from another package.
		shadowOf(app.getPackageManager()).installPackage(other);
		app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("cn.com.bravono.taxi.cityswitch")
				.putExtra("_CITY_ID", "9").putExtra("_CITY_NAME", "别处"));
		// Idling delivers the broadcast before the caller's assertions.
		ShadowLooper.idleMainLooper();
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	@Test
	public void registrationCreatesDriverWithUploadedPhotos() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Cleared so registration starts with no driver and no city.
		TaxiState.Driver.id = null;
		TaxiState.Driver.cityId = null;
		// Registered under "media", the authority MediaStore URIs use, so both the camera's and
		// the gallery's URIs reach it.
		Robolectric.setupContentProvider(Pictures.class, "media");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ArrayList<View> link = new ArrayList<View>();
		login.getWindow().getDecorView().findViewsWithText(link, "立即注册", View.FIND_VIEWS_WITH_TEXT);
		link.get(0).performClick();
		IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, toRegister.intent).setup().get();

		// the terms page
		reg.findViewById(R.id.tiaokuan_lable).performClick();
		WebActivity terms = Robolectric.buildActivity(WebActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		String page = shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl();
		assertEquals("file:///android_asset/web/tiaokuan_shanxi.html", page);
		// Opening the asset fails if the page the web view loaded is not packaged.
		app.getAssets().open("web/tiaokuan_shanxi.html").close();

		// the city list answers by broadcast
		reg.findViewById(R.id.register_city).performClick();
		CitySelectActivity cities = Robolectric.buildActivity(CitySelectActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		// Item 1 of the list gives the city saved later as id 2.
		shadowOf((ListView) cities.findViewById(R.id.city_list)).performItemClick(1);
		ShadowLooper.idleMainLooper();
		assertTrue(cities.isFinishing());
		// The broadcast from another package comes right after, and the form must keep the name
		// and plate prefix from the list pick.
		cityFromAnotherApp(app);
		assertEquals("大同", ((TextView) reg.findViewById(R.id.register_city_name)).getText().toString());
		assertEquals("晋B", ((TextView) reg.findViewById(R.id.register_licence)).getText().toString());

		reg.findViewById(R.id.cartype_rb_three).performClick();
		type(reg, R.id.register_name, "李师傅");
		type(reg, R.id.register_licence, "晋B54321");
		type(reg, R.id.register_permit, "P002");
		type(reg, R.id.register_company, "大同货运");

		// avatar from the camera, permit from the gallery
		File avatar = picture("avatar.png", 0x3060c0), permit = picture("permit.png", 0xc06030);
		IntentForResult camera = choose(reg, R.id.avater, 0);
		// The camera writes to the URI passed in EXTRA_OUTPUT, so the file is stored there before
		// RESULT_OK comes back with no data.
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		store(reg, shot, avatar);
		shadowOf(reg).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult gallery = choose(reg, R.id.driver_permit_pic, 1);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// The gallery answers with a URI in the result data; id 99 is an arbitrary row stored
		// before the result.
		Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99);
		store(reg, picked, permit);
		shadowOf(reg).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

		String code = LoginTest.requestCode(reg, R.id.register_mobile, R.id.register_sendmsg, R.id.register_submit,
				"13922220001");
		// the code holds only for the number it was sent to
		type(reg, R.id.register_mobile, "13922220002");
		type(reg, R.id.register_code, code);
		((CheckBox) reg.findViewById(R.id.tiaokuan)).setChecked(true);
		reg.findViewById(R.id.register_submit).performClick();
		assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
		// the server can't be reached: the failed upload closes the wait dialog, a failed send is told
		ServerSocket closed = new ServerSocket(0);
		Config.SERVER_TCP_PORT = closed.getLocalPort();
		closed.close();
		type(reg, R.id.register_mobile, "13922220001");
		type(reg, R.id.register_code, code);
		reg.findViewById(R.id.register_submit).performClick();
		// The avatar upload comes first, so its failure is the toast to wait for.
		waitFor(() -> "头像上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		reg.findViewById(R.id.register_sendmsg).performClick();
		waitFor(() -> "获取验证码失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		startServer();

		// A fresh code is requested once the server is running again.
		type(reg, R.id.register_code, LoginTest.requestCode(reg, R.id.register_mobile, R.id.register_sendmsg,
				R.id.register_submit, "13922220001"));
		reg.findViewById(R.id.register_submit).performClick();
		waitFor(() -> reg.isFinishing());

		// RESULT_OK is what the login screen receives below.
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		SessionAdapter session = new SessionAdapter(app);
		assertEquals("13922220001", session.get("_TAXI_ID"));
		assertEquals("2", session.get("_CITY_ID"));
		JsonObject driver = admin("driver", "{'driverId':13922220001}").getAsJsonObject("datas");
		assertEquals("李师傅", driver.get("_DRIVER_NAME").getAsString());
		assertEquals("晋B54321", driver.get("_TAXI_NUMBER").getAsString());
		assertEquals("大同货运", driver.get("_TAXI_COMPANY").getAsString());
		assertEquals("2", driver.get("_CITY_ID").getAsString());
		String avatarUrl = driver.get("_AVATAR_URL").getAsString();
		assertEquals(avatarUrl, session.get("_AVATAR"));
		InputStream in = new URL(avatarUrl).openStream();
		// The permit below is compared byte for byte with its file, while the avatar is compared
		// with createUpLoadPicBytes of the camera shot.
		assertArrayEquals(reg.createUpLoadPicBytes(shot), in.readAllBytes()); // the resized avatar
		in.close();
		in = new URL(admin("driver", "{'driverId':13922220001}").get("permitUrl").getAsString()).openStream();
		assertArrayEquals(Files.readAllBytes(permit.toPath()), in.readAllBytes());
		in.close();

		// Passing the register result back to the login screen must lead it to Welcome.
		shadowOf(login).receiveResult(toRegister.intent, Activity.RESULT_OK, null);
		assertEquals(Welcome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serviceKeepsTheCityFromTheAppsListNotFromAnotherApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The service is created so it is running when the list pick and the foreign broadcast
		// arrive.
		ServiceController<MainService> main = Robolectric.buildService(MainService.class).create();
		CitySelectActivity cities = Robolectric.buildActivity(CitySelectActivity.class).setup().get();
		shadowOf((ListView) cities.findViewById(R.id.city_list)).performItemClick(1);
		ShadowLooper.idleMainLooper();
		SessionAdapter session = new SessionAdapter(app);
		assertEquals("2", session.get("_CITY_ID"));
		assertEquals("大同", session.get("_CITY_NAME"));

		cityFromAnotherApp(app);
		assertEquals("2", session.get("_CITY_ID"));
		assertEquals("大同", session.get("_CITY_NAME"));
		// Destroyed so the service does not carry over into other tests.
		main.destroy();
	}
}
