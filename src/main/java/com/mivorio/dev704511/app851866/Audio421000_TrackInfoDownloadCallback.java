/*
 * TrackLookup listener tied to one AudioItem. A stream result is forwarded with that item to the
 * owner's fetchTrackInfo. An error can change nothing but the owner's lastBadHtml field.
 */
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
        // The item given at construction travels with every result.
        this.audio.fetchTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onLookupError(final String streamUrl, final int code)
    {
        // Only BAD_HTTP and BAD_HTML keep the stream URL in lastBadHtml; all other codes are ignored.
        if (code == TrackLookup.BAD_HTTP || code == TrackLookup.BAD_HTML) {
            this.audio.lastBadHtml = streamUrl;
        }
    }
}
