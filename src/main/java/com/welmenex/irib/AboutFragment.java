/*
 * Builds the about screen from a layout: it fills a version label and makes the logo image open an
 * external web page.
 */
package com.welmenex.irib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterFragment;

public final class AboutFragment extends BetterFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View root = inflater.inflate(R.layout.fragment_about, container, false);
		TextView versionText = (TextView) root.findViewById(R.id.about_version_text);
		// The label is the localized prefix from resources followed by a hard-coded suffix, which
		// AppUtils.buildFeedbackBody also writes.
		versionText.setText(getString(R.string.version_text) + " p6.6.7");
		root.findViewById(R.id.about_logo_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An ACTION_VIEW intent with a web URI hands the page to whatever app the system
				// resolves for it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.studio-web.example"));
				startActivity(intent);
			}
		});
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
