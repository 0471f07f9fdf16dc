package com.dh.bankdoctor;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dh.bankdoctor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone would, with Robolectric as its host, and prints what the main screen shows.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("title:       " + ((TextView) activity.findViewById(R.id.title)).getText());
		System.out.println("top bar:     " + shown(activity.findViewById(R.id.rl_top)));
		System.out.println("back arrow:  " + shown(activity.findViewById(R.id.back_img)));
		System.out.println("error panel: " + shown(activity.findViewById(R.id.errer_linear)));
		System.out.println("reload text: " + shown(activity.findViewById(R.id.textview)));
		System.out.println("web page:    " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	private static String shown(View view) {
		return view.isShown() ? "shown" : "hidden";
	}
}
