/*
 * Activity that inflates the about layout and writes Version followed by the package's versionName
 * into about_version; if the package info cannot be found the text stays as the layout set it.
 */
package com.lanroto.flockedup;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's version beside its web and mail addresses.
 */
public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText("Version " + version);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
