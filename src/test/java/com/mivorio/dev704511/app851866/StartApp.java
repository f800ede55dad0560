/*
 * Runs the app under Robolectric to print one page's texts and save a screenshot of it. start
 * picks the launcher activity or the page named by the "page" system property. It binds the audio
 * and cache services through Host before the activity is set up, and runs the services the page
 * started only after setup. print then walks the visible view tree, and the window's decor view is
 * drawn into a PNG.
 */
package com.mivorio.dev704511.app851866;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command: runs the app under Robolectric, its host here. Starts the manifest's
 * launcher, or the page -Dpage=&lt;class&gt; names (with AudioService to bind and the services it starts
 * run, see Host), prints the texts on its screen and writes a PNG
 * screenshot to target/screenshots/. Robolectric draws no web content, so for a WebView it prints
 * the page's URL and, for an asset page, its text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String page = System.getProperty("page", "");
		// An empty property means the launcher; otherwise the class name is the app's package
		// name, a dot and the property's value.
		Intent intent = page.isEmpty() ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: new Intent().setClassName(context, context.getPackageName() + "." + page);
		// asSubclass throws ClassCastException when the named class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ServiceController<AudioService> audio = Host.bindAudioService(RuntimeEnvironment.getApplication());
		Host.bindCacheService(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		Host.runServices(RuntimeEnvironment.getApplication(), audio.get());
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + type.getSimpleName());
		print(root);
		// The bitmap takes the decor view's laid-out size after setup.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/" + type.getSimpleName() + ".png");
		// Creates target/screenshots/ on first use; a later run of the same page overwrites its
		// PNG.
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot " + png.getAbsolutePath());
	}

	private static void print(View view) throws Exception {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			System.out.println("[web page " + url + "]");
			String asset = "file:///android_asset/";
			if (url != null && url.startsWith(asset)) {
				try (InputStream in = view.getContext().getAssets().open(url.substring(asset.length()))) {
					// The \A delimiter makes the whole stream one token, so next() returns the
					// full asset text.
					String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
					// The head is removed first (dotall, so across lines), then every remaining
					// tag; what is left is printed line by line, trimmed, without blank lines.
					for (String line : html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", "").split("\n"))
						if (!line.trim().isEmpty())
							System.out.println("  " + line.trim());
				}
			}
		}
		// Children are visited depth-first in child order, so the output follows the layout's
		// order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
