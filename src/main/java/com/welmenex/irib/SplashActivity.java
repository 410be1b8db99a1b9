/*
 * Shows an animated splash image, then after a delay opens ProviderActivity and finishes itself.
 */
package com.welmenex.irib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

public class SplashActivity extends BetterActivity {

	/**
	 * Created on the main thread, so it posts navigateTask to the UI thread's looper.
	 */
	private Handler handler = new Handler();

	private Runnable navigateTask = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(SplashActivity.this, ProviderActivity.class));
			// finish() takes the splash off the back stack, so Back from ProviderActivity does not
			// return here.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Navigation is scheduled two seconds out; a splash closed earlier drops it in onDestroy.
		handler.postDelayed(navigateTask, 2000);
		((ImageView) findViewById(R.id.splash_image)).startAnimation(
				AnimationUtils.loadAnimation(this, R.anim.fall_appear_from_top));
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(navigateTask);
		super.onDestroy();
	}
}
