/*
 * Sets up the application once per process: it keeps itself in a static field for code that has no
 * Context, and it installs a default font for the font library's views. getVersionCode needs
 * onCreate to have run first.
 */
package com.welmenex.irib;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.welmenex.mobiletv.Saramad.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: sets the app font for every screen and tells the installed version.
 */
public class App extends Application {

	private static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/irsans.ttf")
				.setFontAttrId(R.attr.fontPath)
				.build());
	}

	public static int getVersionCode() {
		try {
			// Returns 0 when the package lookup fails.
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getAppLabel(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
