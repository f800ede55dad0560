package com.mivorio.dev704511.app851866;

final class Audio421000_TrackInfoDownloadCallback
implements TrackLookup.TrackLookupListener
{
    final Audio421000 audio;
    final AudioItem item;

    Audio421000_TrackInfoDownloadCallback(final Audio421000 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo)
    {
        this.audio.fetchTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onLookupError(final String lastBadHtml, final int badTrackError)
    {
        // Only error codes -3 and -1 store the stream URL in lastBadHtml; any other code leaves
        // the earlier value untouched.
        if (badTrackError == -3 || badTrackError == -1) {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
