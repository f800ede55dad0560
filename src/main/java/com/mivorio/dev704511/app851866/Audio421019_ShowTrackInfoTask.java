/*
 * Runnable that, when run, closes dialog 3, halts any track-info lookup, refills the activity's
 * shared track-info fields from the stored item and opens dialog 2.
 */
package com.mivorio.dev704511.app851866;

/**
 * Shows the track-info dialog with only the item's title and description; every other track-info
 * field is cleared to an empty string.
 */
final class Audio421019_ShowTrackInfoTask
implements Runnable
{
    final Audio421019 audio;
    final AudioItem item;

    Audio421019_ShowTrackInfoTask(final Audio421019 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.stopTrackInfoLookup();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The display is refreshed only after all six fields are assigned; then the flag is set
        // and dialog 2 is shown, in that order.
        this.audio.updateTrackInfoDisplay();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
