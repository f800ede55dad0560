/*
 * InfoListener that completes a tag lookup for one AudioItem. It closes dialog 3, calls
 * stopTrackInfoLookup, and fills the owner's track-info fields from the item and the TrackInfo. It
 * then calls updateTrackInfoDisplay, sets showingTrackInfo and opens dialog 2. Unlike
 * Audio421000_ShowTrackInfoTask, it calls prepareTrackInfoDialog only after the fields are filled.
 */
package com.mivorio.dev704511.app851866;

final class Audio421000_TrackInfoLoadCallback
implements InfoListener
{
    final Audio421000 audio;
    final AudioItem item;

    Audio421000_TrackInfoLoadCallback(final Audio421000 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);
        this.audio.stopTrackInfoLookup();
        // The title always comes from the item, never from the tags.
        this.audio.trackInfoTitle = this.item.title;
        // With no TrackInfo, artist, album and year are set to empty strings rather than left
        // holding values from an earlier track.
        if (trackInfo != null)
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever trackInfo holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoDisplay();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
