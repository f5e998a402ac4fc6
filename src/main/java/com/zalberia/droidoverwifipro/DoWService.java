/*
 * Runs a NanoHTTPD web server for as long as this Android service lives, and answers browsers with
 * HTML pages built from device storage, DbHelper's bookmark and log tables, and the installed
 * package list. onCreate reads the port and the optional random PIN from default shared
 * preferences, starts the server and broadcasts the PIN. onDestroy stops the server, empties the
 * endpoint list and broadcasts an empty PIN. Every request passes through serve, which records the
 * caller, checks Basic authentication when a PIN is set, and then either renders the page or
 * changes the database and redirects. The static context and endpoint list are read from outside
 * the class.
 */
package com.zalberia.droidoverwifipro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * The web server behind Main's toggle: NanoHTTPD on the port chosen in Settings, serving the
 * phone's storage, bookmarks, history and apps to a browser.
 */
public class DoWService extends Service {

	/**
	 * Action of the broadcast carrying the current PIN in the Main.PASSWORD extra; an empty string
	 * means no PIN is asked.
	 */
	public static final String PASSWORD_CHANGED = "com.zalberia.droidoverwifipro.DoWService.Password";
	/**
	 * Zero-pads the random value (0 to 9999) to four digits, so 42 becomes "0042".
	 */
	public static final String PIN_FORMAT = "%04d";
	/**
	 * How many log rows the History section shows.
	 */
	public static final long HISTORY_COUNT = 20;
	// Texts
	public static final String STORAGE = "Storage";
	public static final String BOOKMARKS = "Bookmarks";
	public static final String HISTORY = "History";
	public static final String APPS = "Apps";
	public static final String NOT_FOUND = "Not found";
	public static final String MISSING_PARAMETER = "Missing parameter";
	public static final String PIN_REQUIRED = "Give the PIN shown on the phone as the password";
	// HTML formats
	public static final String PAGE = "<html><head><meta charset=\"utf-8\"></head><body>%s%s</body></html>";
	/**
	 * The first argument is either "" or OPEN, which decides whether the details element starts
	 * expanded.
	 */
	public static final String SECTION = "<details%s><summary>%s</summary>%s</details>";
	public static final String OPEN = " open";
	public static final String LINK = "<a href=\"%s\">%s</a>";
	public static final String FOLDER_URL = "/?path=%s";
	public static final String DOWNLOAD_URL = "/download?path=%s";
	/**
	 * Arguments are the URL-encoded path, the HTML-escaped name and the display size; FILE_ROW
	 * takes the same three.
	 */
	public static final String FOLDER_ROW = "<p><a href=\"" + FOLDER_URL + "\">%s/</a> %s</p>";
	public static final String FILE_ROW = "<p><a href=\"" + DOWNLOAD_URL + "\">%s</a> %s</p>";
	public static final String BOOKMARK_ADD_ROW = "<p><a href=\"/bookmarks/add?path=%s\">Bookmark this folder</a></p>";
	/**
	 * Arguments are the encoded folder path, the escaped name and the numeric row id used by the
	 * delete link.
	 */
	public static final String BOOKMARK_ROW = "<p><a href=\"" + FOLDER_URL + "\">%s</a> <a href=\"/bookmarks/delete?id=%d\">delete</a></p>";
	public static final String HISTORY_CLEAR_ROW = "<p><a href=\"/history/clear\">Clear all</a></p>";
	/**
	 * Arguments are date, time, action, an optional link to the first file, the second file and
	 * the row id.
	 */
	public static final String HISTORY_ROW = "<p>%s %s %s %s %s <a href=\"/history/delete?id=%d\">delete</a></p>";
	/**
	 * Arguments are label or link, package name, version name, version code, install date and
	 * package file size.
	 */
	public static final String APP_ROW = "<p>%s %s %s (%d) %s %s</p>";
	public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=%s";
	/**
	 * This Content-Disposition makes the browser save the body as a file named after the original.
	 */
	public static final String ATTACHMENT = "attachment; filename=\"%s\"";
	/**
	 * The trailing space matters, because getPassword cuts exactly this many characters.
	 */
	public static final String BASIC = "Basic ";

	/**
	 * Set to the running service in onCreate and not cleared in onDestroy.
	 */
	public static Context context;
	/**
	 * One entry per distinct remote address; every access locks DoWService.class, either through
	 * the static synchronized methods or the block in onDestroy.
	 */
	private static final ArrayList<DowEndpoint> endpoints = new ArrayList<DowEndpoint>();
	private NanoHTTPD server;
	/**
	 * Empty turns the PIN gate in serve off; otherwise it holds four digits.
	 */
	private String pin = "";

	/**
	 * The copy is taken under the class lock, so callers can iterate it while server threads keep
	 * adding entries.
	 */
	public static synchronized ArrayList<DowEndpoint> getEndpointsList() {
		return new ArrayList<DowEndpoint>(endpoints);
	}

	/**
	 * Dedupes by address only, so an address keeps the first User-Agent it arrived with.
	 */
	private static synchronized void addEndpoint(String name, String address) {
		for (DowEndpoint endpoint : endpoints)
			if (endpoint.address.equals(address))
				return;
		endpoints.add(new DowEndpoint(name, address));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With the setting off, pin stays empty and every request is served.
		if (prefs.getBoolean(SettingActivity.KEY_PREF_AUTO_PASSWORD, false))
			pin = String.format(PIN_FORMAT, new SecureRandom().nextInt(10000));
		// The port preference is stored as a string; a non-numeric value makes Integer.valueOf
		// throw from onCreate.
		server = new NanoHTTPD(Integer.valueOf(prefs.getString(SettingActivity.KEY_PREF_PORT_NUMBER, Main.HTTP_DEFAULT_PORT))) {
			@Override
			public Response serve(IHTTPSession session) {
				try {
					// Any exception from the outer serve becomes a 500 whose body is the exception
					// text.
					return DoWService.this.serve(session);
				} catch (Exception e) {
					return newFixedLengthResponse(Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
				}
			}
		};
		try {
			server.start();
		} catch (IOException e) {
			// If the port cannot be bound, the service asks to stop itself, and the PIN broadcast
			// below still goes out.
			stopSelf();
		}
		broadcastPin(pin);
	}

	@Override
	public void onDestroy() {
		server.stop();
		synchronized (DoWService.class) {
			// Locks the same monitor as the static synchronized methods.
			endpoints.clear();
		}
		broadcastPin("");
		super.onDestroy();
	}

	private void broadcastPin(String password) {
		sendBroadcast(new Intent(PASSWORD_CHANGED).putExtra(Main.PASSWORD, password));
	}

	private Response serve(IHTTPSession session) throws Exception {
		Map<String, String> headers = session.getHeaders();
		// Runs before the PIN check, so a browser that receives 401 is still listed.
		addEndpoint(headers.get("user-agent"), session.getRemoteIpAddress());
		// Only the password half is compared; a missing or non-Basic header yields null and
		// therefore 401.
		if (pin.length() != 0 && !pin.equals(getPassword(headers.get("authorization")))) {
			Response response = NanoHTTPD.newFixedLengthResponse(Status.UNAUTHORIZED, NanoHTTPD.MIME_PLAINTEXT, PIN_REQUIRED);
			// This header makes browsers show their login prompt.
			response.addHeader("WWW-Authenticate", "Basic realm=\"PIN\"");
			return response;
		}
		String uri = session.getUri();
		String path = session.getParms().get("path");
		String id = session.getParms().get("id");
		if (uri.equals("/")) {
			// With no path the listing starts at external storage; a missing or unreadable folder
			// gives 404.
			File dir = new File(path == null ? Environment.getExternalStorageDirectory().getPath() : path);
			if (!dir.isDirectory() || !dir.canRead())
				return notFound();
			return NanoHTTPD.newFixedLengthResponse(Status.OK, NanoHTTPD.MIME_HTML, page(dir));
		}
		// Checked before DbHelper is touched: /download and /bookmarks/add need path, the two
		// deletes need id, and /history/clear needs nothing. For example, /download alone gives
		// 400, while /other passes this check and ends at 404.
		if ((path == null && (uri.equals("/download") || uri.equals("/bookmarks/add")))
				|| (id == null && (uri.equals("/bookmarks/delete") || uri.equals("/history/delete"))))
			return NanoHTTPD.newFixedLengthResponse(Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, MISSING_PARAMETER);
		DbHelper db = DbHelper.get();
		if (uri.equals("/download")) {
			File file = new File(path);
			if (!file.isFile() || !file.canRead())
				return notFound();
			// The history row gets before=path and after=null, so History shows it as a download
			// link.
			log("download", path, null);
			// The body is streamed from the file, with its length declared up front.
			Response response = NanoHTTPD.newFixedLengthResponse(Status.OK, "application/octet-stream", new FileInputStream(file), file.length());
			response.addHeader("Content-Disposition", String.format(ATTACHMENT, file.getName()));
			return response;
		} else if (uri.equals("/bookmarks/add")) {
			DbBookmarkItem bookmark = new DbBookmarkItem();
			bookmark.type = "folder";
			// The name is the last path segment, e.g. /sdcard/Music gives Music, and the Location
			// becomes /?path=%2Fsdcard%2FMusic.
			bookmark.name = new File(path).getName();
			bookmark.url = path;
			db.insertBookmarkItem(bookmark);
			log("bookmark", null, path);
			return redirect(String.format(FOLDER_URL, Uri.encode(path)));
		} else if (uri.equals("/bookmarks/delete")) {
			db.deleteBookmarkItem(id);
		} else if (uri.equals("/history/delete")) {
			DbLogItem item = new DbLogItem();
			// A non-numeric id throws here and comes back as a 500 through the wrapper.
			item.id = Long.valueOf(id);
			db.deleteLogItem(item);
		} else if (uri.equals("/history/clear")) {
			db.deleteAllLog();
		} else {
			return notFound();
		}
		// A 303 makes the browser follow up with a GET of the listing.
		return redirect("/");
	}

	/**
	 * Returns everything after the first colon of the decoded credentials, so "any:1234" gives
	 * "1234" and the user name is ignored; without a colon indexOf is -1 and the whole string
	 * comes back.
	 */
	private static String getPassword(String authorization) {
		if (authorization == null || !authorization.startsWith(BASIC))
			return null;
		String credentials = new String(Base64.decode(authorization.substring(BASIC.length()), Base64.DEFAULT));
		return credentials.substring(credentials.indexOf(':') + 1);
	}

	private static Response notFound() {
		return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, NOT_FOUND);
	}

	private static Response redirect(String location) {
		Response response = NanoHTTPD.newFixedLengthResponse(Status.REDIRECT_SEE_OTHER, NanoHTTPD.MIME_PLAINTEXT, "");
		response.addHeader("Location", location);
		return response;
	}

	private static void log(String type, String before, String after) {
		DbLogItem item = new DbLogItem();
		item.type = type;
		item.before = before;
		item.after = after;
		DbHelper.get().insertLogItem(item);
	}

	private static String escape(String text) {
		// Null becomes "", so rows with a missing name or second file render blank.
		return text == null ? "" : TextUtils.htmlEncode(text);
	}

	/**
	 * Storage and Bookmarks start open unless their collapse setting is on; History and Apps
	 * always start closed. Preferences are read on each page, so changes apply without a restart.
	 */
	private String page(File dir) throws InterruptedException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return String.format(PAGE, Main.APP_TEXT + Main.APP_TEXT_END,
				String.format(SECTION, prefs.getBoolean(SettingActivity.KEY_PREF_COLLAPSE_STORAGE, false) ? "" : OPEN, STORAGE, storage(dir))
				+ String.format(SECTION, prefs.getBoolean(SettingActivity.KEY_PREF_COLLAPSE_BOOKMARKS, false) ? "" : OPEN, BOOKMARKS, bookmarks())
				+ String.format(SECTION, "", HISTORY, history())
				+ String.format(SECTION, "", APPS, apps(prefs.getBoolean(SettingActivity.KEY_PREF_ENABLE_GOOGLE_PLAY_ICON, true))));
	}

	private static String storage(File dir) throws InterruptedException {
		File[] files = dir.listFiles();
		// File ordering compares path strings.
		Arrays.sort(files);
		ArrayList<DowFile> dowFiles = new ArrayList<DowFile>();
		ArrayList<RunnableDir> sizes = new ArrayList<RunnableDir>();
		for (File file : files) {
			DowFile dowFile = new DowFile();
			dowFile.name = file.getName();
			dowFile.path = file.getPath();
			dowFile.dir = file.isDirectory();
			// For folders this length is replaced by RunnableDir with the size of the contents.
			dowFile.isize = file.length();
			dowFile.size = FileUtils.byteCountToDisplaySize(dowFile.isize);
			if (dowFile.dir)
				sizes.add(new RunnableDir(dowFile, file));
			dowFiles.add(dowFile);
		}
		// All threads are started before any join, so folders are measured in parallel, and rows
		// are built only after every size is filled.
		for (RunnableDir size : sizes)
			size.start();
		for (RunnableDir size : sizes)
			size.join();
		StringBuilder html = new StringBuilder(String.format(BOOKMARK_ADD_ROW, Uri.encode(dir.getPath())));
		for (DowFile dowFile : dowFiles)
			html.append(String.format(dowFile.dir ? FOLDER_ROW : FILE_ROW, Uri.encode(dowFile.path), escape(dowFile.name), dowFile.size));
		return html.toString();
	}

	private static String bookmarks() {
		StringBuilder html = new StringBuilder();
		// Rows follow DbHelper's order, newest bookmark first.
		for (DbBookmarkItem bookmark : DbHelper.get().getAllBookmarkItems())
			html.append(String.format(BOOKMARK_ROW, Uri.encode(bookmark.url), escape(bookmark.name), bookmark.id));
		return html.toString();
	}

	private static String history() {
		StringBuilder html = new StringBuilder(HISTORY_CLEAR_ROW);
		// getLastLogItems returns the newest HISTORY_COUNT rows, oldest of them first.
		for (DbLogItem item : DbHelper.get().getLastLogItems(HISTORY_COUNT)) {
			DoWHistory history = new DoWHistory();
			history.action = item.type;
			history.file1 = item.before;
			history.file2 = item.after;
			history.date = DateFormat.getDateInstance().format(item.created);
			history.time = DateFormat.getTimeInstance().format(item.created);
			history.url = String.format(DOWNLOAD_URL, Uri.encode(item.before));
			// When before is null, the link is left out and an empty cell remains, which yields
			// double spaces such as "bookmark  /path".
			html.append(String.format(HISTORY_ROW, history.date, history.time, history.action,
					history.file1 == null ? "" : String.format(LINK, history.url, escape(history.file1)), escape(history.file2), item.id));
		}
		return html.toString();
	}

	/**
	 * One row per installed package; the size is the length of the package's source file, and when
	 * googlePlay is set the label links to its store page.
	 */
	private String apps(boolean googlePlay) {
		StringBuilder html = new StringBuilder();
		PackageManager pm = getPackageManager();
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			DoWApp app = new DoWApp();
			app.appname = pm.getApplicationLabel(info.applicationInfo).toString();
			app.pname = info.packageName;
			app.versionStr = info.versionName;
			app.versionInt = info.versionCode;
			app.date = DateFormat.getDateInstance().format(new Date(info.firstInstallTime));
			app.size = FileUtils.byteCountToDisplaySize(new File(info.applicationInfo.sourceDir).length());
			if (googlePlay)
				app.uri = String.format(GOOGLE_PLAY_URL, app.pname);
			html.append(String.format(APP_ROW, app.uri == null ? escape(app.appname) : String.format(LINK, app.uri, escape(app.appname)),
					app.pname, escape(app.versionStr), app.versionInt, app.date, app.size));
		}
		return html.toString();
	}
}
