/*
 * Drives DoWService end to end over real HTTP on the loopback interface under Robolectric. Each
 * test writes a free port into preferences, creates and starts the service, then makes
 * HttpURLConnection requests and checks status codes, headers and HTML fragments. The PIN is read
 * back from the last broadcast the application sent. After each test the service is destroyed and
 * DbHelper's cached instance is cleared.
 */
package com.zalberia.droidoverwifipro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoWServiceTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private ServiceController<DoWService> service;
	private String port;

	/**
	 * The port comes from opening and closing an ephemeral socket, and it is written to
	 * preferences before create, because onCreate reads it.
	 */
	private void start() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = String.valueOf(socket.getLocalPort());
		}
		MainTest.prefs().putString(SettingActivity.KEY_PREF_PORT_NUMBER, port).commit();
		// startCommand after create follows the order Android uses.
		service = Robolectric.buildService(DoWService.class, new Intent(RuntimeEnvironment.getApplication(), DoWService.class)).create().startCommand(0, 1);
	}

	@After
	public void stop() throws Exception {
		// Null when the test already destroyed the service itself.
		if (service != null)
			service.destroy();
		// DbHelper keeps its helper for the process; each test has a new app and database.
		Field instance = DbHelper.class.getDeclaredField("sInstance");
		// The field is private static, so reflection must open it first.
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private HttpURLConnection get(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Redirects are not followed, so 303 and its Location header stay visible.
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	private static String path(File file) {
		// Encodes the same way the server does, so expected hrefs match byte for byte.
		return Uri.encode(file.getPath());
	}

	private String page(File folder) throws IOException {
		HttpURLConnection connection = get("/?path=" + path(folder));
		assertEquals(200, connection.getResponseCode());
		return IOUtils.toString(connection.getInputStream(), UTF_8);
	}

	private static String lastPin() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Takes the newest broadcast: the PIN after create, "" after destroy.
		return sent.get(sent.size() - 1).getStringExtra(Main.PASSWORD);
	}

	@Test
	public void pinGateAndPortFreedOnStop() throws Exception {
		MainTest.prefs().putBoolean(SettingActivity.KEY_PREF_AUTO_PASSWORD, true).commit();
		start();
		String pin = lastPin();
		assertTrue(pin.matches("\\d{4}"));
		HttpURLConnection connection = get("/?path=" + path(temp.getRoot()));
		assertEquals(401, connection.getResponseCode());
		assertTrue(connection.getHeaderField("WWW-Authenticate").startsWith("Basic"));
		connection = get("/?path=" + path(temp.getRoot()));
		// NO_WRAP keeps the header on one line; the user name "any" is ignored by the server.
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(("any:" + pin).getBytes(UTF_8), Base64.NO_WRAP));
		assertEquals(200, connection.getResponseCode());

		service.destroy();
		service = null;
		assertEquals("", lastPin());
		assertEquals(0, DoWService.getEndpointsList().size());
		// Binding the same port again succeeds only after the server has released it.
		new ServerSocket(Integer.parseInt(port)).close();
	}

	@Test
	public void browserIsListedInMain() throws Exception {
		// Main is set up before the service starts.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		start();
		assertEquals("", lastPin());
		HttpURLConnection connection = get("/?path=" + path(temp.getRoot()));
		connection.setRequestProperty("User-Agent", "TestBrowser");
		assertEquals(200, connection.getResponseCode());
		// A second request from the same address must not add a second row.
		page(temp.getRoot());
		// Advances the main looper two seconds before reading Main's list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ListView list = main.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("TestBrowser", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.address)).getText().toString());
	}

	@Test
	public void storageListsEntriesWithSizes() throws Exception {
		File sub = temp.newFolder("sub");
		FileUtils.writeStringToFile(new File(sub, "in.txt"), "12345", UTF_8);
		// The ampersand checks HTML escaping: the link text must read a&amp;b.txt while the href
		// keeps the encoded path.
		File file = temp.newFile("a&b.txt");
		FileUtils.writeStringToFile(file, "abc", UTF_8);
		start();
		String html = page(temp.getRoot());
		assertTrue(html.contains(Main.APP_TEXT + Main.APP_TEXT_END + "<details open><summary>Storage"));
		assertTrue(html.contains("<a href=\"/download?path=" + path(file) + "\">a&amp;b.txt</a> 3 bytes"));
		// The folder shows 5 bytes, the size of its nested file, not the folder's own length.
		assertTrue(html.contains("<a href=\"/?path=" + path(sub) + "\">sub/</a> 5 bytes"));
	}

	@Test
	public void collapseSettingsCloseSections() throws Exception {
		// With both settings on, no " open" appears, and the empty folder's Storage section holds
		// only the bookmark row.
		MainTest.prefs().putBoolean(SettingActivity.KEY_PREF_COLLAPSE_STORAGE, true).putBoolean(SettingActivity.KEY_PREF_COLLAPSE_BOOKMARKS, true).commit();
		start();
		assertTrue(page(temp.getRoot()).contains("<details><summary>Storage</summary><p><a href=\"/bookmarks/add?path=" + path(temp.getRoot())
				+ "\">Bookmark this folder</a></p></details><details><summary>Bookmarks"));
	}

	@Test
	public void downloadReturnsBytesAndIsLogged() throws Exception {
		File file = temp.newFile("song.txt");
		FileUtils.writeStringToFile(file, "la la", UTF_8);
		start();
		HttpURLConnection connection = get("/download?path=" + path(file));
		assertEquals("la la", IOUtils.toString(connection.getInputStream(), UTF_8));
		assertEquals("attachment; filename=\"song.txt\"", connection.getHeaderField("Content-Disposition"));
		// The history row links the downloaded path, with the raw path as the link text.
		assertTrue(page(temp.getRoot()).contains("download <a href=\"/download?path=" + path(file) + "\">" + file.getPath() + "</a>"));
	}

	@Test
	public void bookmarkAddThenDelete() throws Exception {
		File folder = temp.newFolder("music");
		start();
		HttpURLConnection connection = get("/bookmarks/add?path=" + path(folder));
		assertEquals(303, connection.getResponseCode());
		assertEquals("/?path=" + path(folder), connection.getHeaderField("Location"));
		String bookmark = "<a href=\"/?path=" + path(folder) + "\">music</a>";
		assertTrue(page(folder).contains(bookmark));
		// The row id is read from DbHelper, since the page does not expose it separately.
		assertEquals(303, get("/bookmarks/delete?id=" + DbHelper.get().getAllBookmarkItems().get(0).id).getResponseCode());
		assertFalse(page(folder).contains(bookmark));
	}

	@Test
	public void historyDeleteOneAndClear() throws Exception {
		start();
		for (int i = 0; i < 2; i++)
			get("/bookmarks/add?path=" + path(temp.getRoot())).getResponseCode();
		List<DbLogItem> log = DbHelper.get().getLastLogItems(DoWService.HISTORY_COUNT);
		assertEquals(303, get("/history/delete?id=" + log.get(0).id).getResponseCode());
		String html = page(temp.getRoot());
		assertFalse(html.contains("/history/delete?id=" + log.get(0).id + "\""));
		// The remaining row shows an empty first file, hence the double space after "bookmark".
		assertTrue(html.contains("bookmark  " + temp.getRoot().getPath() + " <a href=\"/history/delete?id=" + log.get(1).id + "\""));
		assertEquals(303, get("/history/clear").getResponseCode());
		assertEquals(0, DbHelper.get().getLastLogItems(DoWService.HISTORY_COUNT).size());
	}

	@Test
	public void appsLinkToGooglePlayWhenEnabled() throws Exception {
		start();
		String app = "Droid Over Wifi PRO</a> com.zalberia.droidoverwifipro ";
		assertTrue(page(temp.getRoot()).contains(String.format(DoWService.GOOGLE_PLAY_URL, "com.zalberia.droidoverwifipro") + "\">" + app));
		// No restart is needed, because the page reads this setting on each request.
		MainTest.prefs().putBoolean(SettingActivity.KEY_PREF_ENABLE_GOOGLE_PLAY_ICON, false).commit();
		assertTrue(page(temp.getRoot()).contains("<p>" + app.replace("</a>", "")));
	}

	@Test
	public void missingPathsAndParameters() throws Exception {
		start();
		// 404 for a missing folder and for downloading a folder, 400 for a missing path or id, 404
		// for an unknown URI.
		assertEquals(404, get("/?path=" + path(new File(temp.getRoot(), "none"))).getResponseCode());
		assertEquals(404, get("/download?path=" + path(temp.getRoot())).getResponseCode());
		assertEquals(400, get("/download").getResponseCode());
		assertEquals(400, get("/bookmarks/delete").getResponseCode());
		assertEquals(404, get("/other").getResponseCode());
	}
}
