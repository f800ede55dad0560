/*
 * Stands in for the system around the app's services. bindAudioService and bindCacheService create
 * each service and register its binder with Robolectric, so a page's bindService connects to it;
 * they must run before the pages start. runServices then drains the queue of started services. It
 * hands each intent to the bound AudioService or to a new IntentService, and idles the looper
 * between them so broadcasts and follow-up starts run in order.
 */
package com.mivorio.dev704511.app851866;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for the app's services under Robolectric: the audio pages bind AudioService,
 * and the services they start get their intents, as the system would do it.
 */
final class Host {
	private Host() {
	}

	/** A created AudioService that bindService connects the pages to. */
	static ServiceController<AudioService> bindAudioService(Application app) {
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		// Registered by component name, so any bind to AudioService receives this binder, whatever
		// the intent's action.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
		return audio;
	}

	/** A created AudioCacheService that the pages' cache binding connects to; the test destroys it. */
	static ServiceController<AudioCacheService> bindCacheService(Application app) {
		ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
		Intent bind = new Intent("com.mivorio.dev704511.app851866.AudioCache.action.START", null, app, AudioCacheService.class);
		// Registered for this exact intent, so only a bind with the START action and this
		// component receives the cache binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.get().onBind(null));
		return cache;
	}

	/**
	 * Runs the main looper, then hands each started service its intent (AudioService the bound
	 * one, an IntentService a new one that handles it), until none is left.
	 */
	static void runServices(Application app, AudioService audio) {
		shadowOf(Looper.getMainLooper()).idle();
		// Loops until the queue is empty, so a service started while another intent is handled is
		// delivered on a later pass.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> type;
			try {
				type = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			if (type == AudioService.class) {
				audio.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				// Each intent gets a new IntentService that is created and handles it
				// synchronously; started services of any other type are taken off the queue and
				// ignored.
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
