/*
 * Drives SoundboardService by handing intents straight to onStartCommand. It checks play, pause
 * and resume in each state, the notification title, and restarting on PLAY. ShadowMediaPlayer
 * stands in for the player, so a registered URL plays with no network and the looper clock sets
 * the position.
 */
package com.mivorio.dev704511.app851866;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	/**
	 * Every command is this prefix plus a name such as "PLAY" or "PAUSE_IF_PLAYING".
	 */
	private static final String ACTION = "com.mivorio.dev704511.app851866.soundboard.action.";
	private static final String URL = "http://sounds.example/horn.mp3";

	private final Application app = RuntimeEnvironment.getApplication();

	private void send(SoundboardService service, Intent intent) {
		// Uses startId 1 each time; idling the main looper then runs whatever the service posted.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent action(String name) {
		return new Intent(ACTION + name, null, app, SoundboardService.class);
	}

	@Test
	public void playsAUrlAndPausesOrResumesOnlyWhenThatFits() {
		// Registers the URL as 60000 ms long with no preparation delay, so preparing it completes
		// during the next idle.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
		SoundboardService service = controller.get();
		// Nothing to pause or resume yet.
		send(service, action("PAUSE_IF_PLAYING"));
		send(service, action("PLAY_IF_PAUSED"));
		assertTrue(service.isStopped());

		Intent url = action("URL").setData(Uri.parse(URL)).putExtra("com.mivorio.dev704511.app851866.extra.TITLE", "Horn");
		send(service, url);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals(URL, service.getCurrentItem().uri);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// While the sound plays, the foreground notification's title carries " (playing)".
		assertEquals("Horn (playing)", notification.extras.getString(Notification.EXTRA_TITLE));

		send(service, action("PLAY_IF_PAUSED"));
		assertTrue(service.isPlaying());
		send(service, action("PAUSE"));
		assertTrue(service.isPaused());
		// After PAUSE the notification is read from the NotificationManager, and its title has
		// lost the suffix.
		Notification paused = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Horn", paused.extras.getString(Notification.EXTRA_TITLE));
		send(service, action("PAUSE_IF_PLAYING"));
		assertTrue(service.isPaused());
		send(service, action("PLAY_IF_PAUSED"));
		assertTrue(service.isPlaying());

		// PLAY while playing starts the sound over.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		// The idleFor above moved the clock 5 s, so the shadow player reports 5000 ms and the
		// reset to 0 below can be seen.
		assertEquals(5000, service.getCurrentPosition());
		send(service, action("PLAY"));
		assertEquals(0, service.getCurrentPosition());
		send(service, action("STOP"));
		assertTrue(service.isStopped());
		// Destroying ends the service lifecycle the controller created.
		controller.destroy();
	}
}
