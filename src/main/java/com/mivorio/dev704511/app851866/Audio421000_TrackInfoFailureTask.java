/*
 * Runnable that runs when a track-info lookup fails: it closes the owner's dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev704511.app851866;

import android.widget.Toast;

final class Audio421000_TrackInfoFailureTask
implements Runnable
{
    final Audio421000 audio;

    Audio421000_TrackInfoFailureTask(final Audio421000 audio)
    {
        this.audio = audio;
    }
    
    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
