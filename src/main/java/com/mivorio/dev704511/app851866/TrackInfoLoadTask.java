package com.mivorio.dev704511.app851866;

import android.os.AsyncTask;

/**
 * A background lookup for the track-info dialog: P is what it reads (a URL or an asset), R what it
 * gets. A lookup that is not cancelled ends in exactly one call of its listener, on the main
 * thread.
 */
public abstract class TrackInfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
