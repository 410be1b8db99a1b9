/*
 * Static helpers used across the app: preference reads and writes, text filling that hides empty
 * views, string slicing, logo and APK URL building, and intents that share, add shortcuts or start
 * the players. Both player launchers check isNetworkConnected first and only show a warning toast
 * when offline. localizeDigits depends on getAppLanguage and the private language and digit tables
 * near the end of the class. getUniqueId keeps one identifier in a static field under the class
 * lock, so it is loaded or created once per process.
 */
package com.welmenex.irib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.welmenex.irib.channel.ChannelActivity;
import com.welmenex.irib.floating.FloatingPlayerActivity;
import com.welmenex.irib.player.FullscreenPlayerActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.UUID;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public final class AppUtils {

	/**
	 * Uses a calendar for the default time zone and locale, so the result runs from 1 to 365 or
	 * 366.
	 */
	public static int getDayOfYear() {
		return new GregorianCalendar().get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Reads the default shared preferences; a missing key yields 0, the same as a stored 0.
	 */
	public static int getIntPreference(Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(key, 0);
	}

	public static TextView setTextById(View container, int viewId, CharSequence text) {
		return setTextOrHide((TextView) container.findViewById(viewId), text);
	}

	// hides the text view and its parent when the text is missing, empty or "null"
	public static TextView setTextOrHideParent(View container, int viewId, String text) {
		TextView textView = (TextView) container.findViewById(viewId);
		if (text != null && text.length() > 0 && !text.equals("null")) {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
			((View) textView.getParent()).setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
			((View) textView.getParent()).setVisibility(View.GONE);
		}
		return textView;
	}

	public static TextView setProductOldPrice(View parent, CharSequence text) {
		TextView textView = (TextView) parent.findViewById(R.id.product_price_old);
		textView.setText(text);
		return textView;
	}

	/**
	 * Null or zero-length text hides the view with GONE so it takes no layout space; unlike
	 * setTextOrHideParent, the literal "null" is shown as text.
	 */
	public static TextView setTextOrHide(TextView view, CharSequence text) {
		if (text != null && text.length() > 0) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Returns everything after the first '&': "a&b&c" gives "b&c", a trailing '&' gives "", and a
	 * string with no '&' gives null.
	 */
	public static String afterAmpersand(String str) {
		try {
			int index = str.indexOf('&');
			if (index >= 0) {
				return str.substring(index + 1, str.length());
			}
		} catch (IndexOutOfBoundsException e) {
		}
		return null;
	}

	/**
	 * When c is absent, indexOf returns -1 and substring(0, -1) throws, so the catch returns the
	 * whole input; "key=v" with '=' gives "key".
	 */
	public static String beforeChar(String input, char c) {
		try { return input.substring(0, input.indexOf(c)); } catch (IndexOutOfBoundsException e) { return input; }
	}

	/**
	 * kind indexes logoPathPrefixes, so it must be 0 to 3 or an ArrayIndexOutOfBoundsException
	 * follows; kind 1 with logo "x" ends in "rd/x.png".
	 */
	public static String getLogoUrl(String logo, int kind) {
		return "http://dl.media-portal.example/app/logos/" + logoPathPrefixes[kind] + logo + ".png";
	}

	/**
	 * splitPattern is a regular expression, and limit -1 keeps trailing empty parts: "a,b," split
	 * on "," is ["a","b",""], so partIndex 2 returns "". An index past the last part throws.
	 */
	public static String splitPart(String string, int partIndex, String splitPattern) {
		return string.split(splitPattern, -1)[partIndex];
	}

	public static String orDefault(String string, String defaultString) {
		return string != null ? string : defaultString;
	}

	/**
	 * Wraps the plain-text send intent in a chooser so the user picks the target app each time.
	 */
	public static void shareText(Activity activity, String textToShare) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
		activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.intent_chooser_share)));
	}

	/**
	 * If starting the view intent fails, for example because no app can open it, the exception is
	 * only printed.
	 */
	public static void openDownloadPage(Context context) {
		Intent download = new Intent(Intent.ACTION_VIEW);
		download.setData(Uri.parse(getApkUrl()));
		try {
			context.startActivity(download);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void openFloatingPlayer(Context context,
										  int windowId, String caption,
										  String streamLink) {
		if (!AppUtils.isNetworkConnected(context)) {
			BetterActivity.showToast(context, R.string.toast_no_internet, Toast.LENGTH_SHORT, BetterActivity.ToastType.WARNING);
		} else {
			Intent intent = new Intent(context, FloatingPlayerActivity.class);
			intent.putExtra("floatingWindowId", windowId);
			intent.putExtra("caption", caption);
			intent.putExtra("streamLink", streamLink);
			// NEW_TASK lets this start the activity from a context that is not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Country IR gets 1294 to 1394 with 1374 preset, other locales 1915 to 2015 with 1995; both
	 * windows span 100 years with the preset 20 below the top, and the bounds are set before the
	 * value so it falls inside them.
	 */
	public static void setupYearPicker(Context context, NumberPicker picker) {
		if (context.getResources().getConfiguration().locale.getCountry().equals("IR")) {
			picker.setMinValue(1294);
			picker.setMaxValue(1394);
			picker.setValue(1374);
		} else {
			picker.setMinValue(1915);
			picker.setMaxValue(2015);
			picker.setValue(1995);
		}
	}

	public static void putIntPreference(Context context, String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt(key, value).apply();
	}

	/**
	 * Copies every extra of the given intent onto a ChannelActivity intent, scales the icon to the
	 * launcher icon size and broadcasts the launcher install action; "duplicate" false asks the
	 * launcher not to add a second copy. CLEAR_TOP closes activities above an existing
	 * ChannelActivity in its task.
	 */
	public static void installShortcut(Context context, String caption, Bitmap icon, Intent intent) {

		Intent shortcutIntent = new Intent(context.getApplicationContext(), ChannelActivity.class);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.putExtras(intent);

		Intent installIntent = new Intent();
		installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, caption);

		// getDimension returns pixels as a float, and the cast truncates it; filter false scales
		// without smoothing.
		int size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		Bitmap icon_resize = Bitmap.createScaledBitmap(icon, size, size, false);

		installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon_resize);
		installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		installIntent.putExtra("duplicate", false);
		context.getApplicationContext().sendBroadcast(installIntent);
	}

	public static void playStream(Context context, String caption, String streamLink) {
		// No product id and a start time of 0.
		openFullscreenPlayer(context, null, caption, streamLink, 0);
	}

	public static final String[] logoPathPrefixes = new String[]{"tv/", "rd/", "web/", "provider/"};

	public static void openFullscreenPlayer(Context context, String productId,
											String caption, String streamLink, int startTime) {
		// When offline nothing is started; the toast is the only feedback.
		if (!AppUtils.isNetworkConnected(context)) {
			BetterActivity.showToast(context, R.string.toast_no_internet, Toast.LENGTH_SHORT, BetterActivity.ToastType.WARNING);
		} else {
			Intent intent = new Intent(context, FullscreenPlayerActivity.class);
			intent.putExtra("caption", caption);
			intent.putExtra("streamLink", streamLink);
			intent.putExtra("productID", productId);
			intent.putExtra("productStartTime", startTime);
			context.startActivity(intent);
		}
	}

	public static void setLayoutDirectionLtr(View view) {
		// setLayoutDirection exists from API 17, so older releases keep their default direction.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
	}

	/**
	 * Cache for getUniqueId; null until its first call in this process.
	 */
	private static String uniqueId = null;

	public static void logContentView(String type, String name, String id) {
		final Answers answers = Answers.getInstance();
		final ContentViewEvent event = new ContentViewEvent();
		event.putContentName(name);
		event.putContentType(type);
		event.putContentId(id);
		answers.logContentView(event);
	}

	public static int getDayOfWeekIndex() {
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this gives 0 for Sunday up to 6
		// for Saturday.
		return new GregorianCalendar().get(Calendar.DAY_OF_WEEK) - 1;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, and that counts as not connected.
		NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Only language codes "fa" and "ar" change the text; every other language gets the string back
	 * unchanged. Each ASCII digit is swapped for the entry at its value in the chosen table, so
	 * "2015" under "fa" becomes persianDigits[2], [0], [1] and [5].
	 */
	public static String localizeDigits(Context context, String string) {

		char[] newChars;

		final String currentLang = getAppLanguage(context);

		// Index 0 of rtlLanguages picks persianDigits and index 1 picks arabicDigits, so
		// reordering that array swaps the tables.
		if (currentLang.equals(rtlLanguages[0])) {
			newChars = persianDigits;
		} else if (currentLang.equals(rtlLanguages[1])) {
			newChars = arabicDigits;
		} else {
			return string;
		}

		StringBuilder localizedNumber = new StringBuilder();

		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) >= '0' && string.charAt(i) <= '9') {
				// Subtracting 48, the code of '0', maps an ASCII digit to its position: '7' gives
				// index 7. Other digits, such as Persian ones, are kept as they are.
				localizedNumber.append(newChars[(string.charAt(i)) - 48]);
			} else {
				localizedNumber.append(string.charAt(i));
			}
		}

		return localizedNumber.toString();
	}

	/**
	 * If chr is absent, indexOf gives -1 and the start becomes 0, so the whole string comes back;
	 * "a:b" with ':' gives "b".
	 */
	public static String substringAfter(String string, char chr) {
		try {
			return string.substring(string.indexOf(chr) + 1, string.length());
		} catch (IndexOutOfBoundsException e) {
			return "";
		}
	}

	/**
	 * Saturday (6) wraps to Sunday (0); every other day adds one.
	 */
	public static int getNextDayIndex() {
		int nextDay = getDayOfWeekIndex() + 1;
		return nextDay == 7 ? 0 : nextDay;
	}

	/**
	 * Appends the footer text, then user id, app version, SDK level, manufacturer-brand and model,
	 * each on its own line.
	 */
	public static String buildFeedbackBody(Context context) {
		StringBuilder builder = new StringBuilder();
		builder.append(context.getString(R.string.feedback_email_footer))
				.append("\n")
				.append("uid: ")
				.append(ProfileHelper.getUserId(context))
				.append("\n")
				.append("AppVer: ")
				.append("p6.6.7")
				.append("\n")
				.append("OS: ")
				.append(Build.VERSION.SDK_INT)
				.append("\n")
				.append("Brand: ")
				.append(Build.MANUFACTURER)
				.append("-")
				.append(Build.BRAND)
				.append("\n")
				.append("Model: ")
				.append(Build.MODEL);
		return builder.toString();
	}

	public static String getApkUrl() {
		// Both parts are fixed, so the same URL comes back on every call.
		return String.format("http://dl.media-portal.example/providers/%s.apk", "Tabesh");
	}

	/**
	 * Sends the installed APK as a file URI built from publicSourceDir; any failure, including a
	 * missing package entry, is only printed.
	 */
	public static void shareApp(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("application/zip");
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + appInfo.publicSourceDir));
			context.startActivity(Intent.createChooser(shareIntent,
					context.getString(R.string.intent_chooser_share)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The class lock keeps two threads from each creating and storing a different id. Lookup order
	 * is the static cache, then the "PREF_UNIQUE_ID" preference file, then a new random UUID saved
	 * with apply.
	 */
	public synchronized static String getUniqueId(Context context) {
		if (uniqueId == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					"PREF_UNIQUE_ID", Context.MODE_PRIVATE);
			uniqueId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
			if (uniqueId == null) {
				uniqueId = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("PREF_UNIQUE_ID", uniqueId);
				editor.apply();
			}
		}
		return uniqueId;
	}

	public static int randomId() {
		Random random = new Random();
		// nextInt(9999999) gives 0 to 9999998, so the result lies in 1 to 9999999 and is never 0;
		// a fresh Random is made on each call.
		return (random.nextInt(9999999) + 1);
	}

	public static String getYearMonthKey() {
		GregorianCalendar calendar = new GregorianCalendar();
		// Calendar.MONTH starts at 0, hence the +1; March gives "m3" with no zero padding, so
		// these keys do not sort by text in month order.
		return "y" + calendar.get(Calendar.YEAR) + "m" + (calendar.get(Calendar.MONTH) + 1);
	}

	/**
	 * Returns the language code of the configuration locale, such as "fa"; localizeDigits and
	 * MainFragment both use it.
	 */
	static String getAppLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public static String getCurrencyLabel(Context context) {
		return context.getString(R.string.currency_coins);
	}

	private static final String[] rtlLanguages = new String[]{"fa", "ar"};
	/**
	 * Each table holds ten characters, indexed by the value of the ASCII digit it replaces.
	 */
	private static final char[] persianDigits = new char[]{'\u06f0', '\u06f1', '\u06f2', '\u06f3', '\u06f4',
			'\u06f5', '\u06f6', '\u06f7', '\u06f8', '\u06f9'};
	private static final char[] arabicDigits = new char[]{'\u0660', '\u0661', '\u0662', '\u0663', '\u0664',
			'\u0665', '\u0666', '\u0667', '\u0668', '\u0669'};

	/**
	 * Loads the bundled font from the assets folder through Calligraphy's TypefaceUtils.
	 */
	public static Typeface loadAppFont(Context context) {
		return TypefaceUtils.load(context.getAssets(),
				"fonts/irsans.ttf");
	}
}
