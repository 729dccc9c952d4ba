package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/**
 * Shows the track info dialog once metadata arrives. A null result still shows the dialog, with
 * blank artist, album and year.
 */
final class Audio457029$17
    implements InfoCallback
{

    Audio457029$17(Audio457029 audio457029, AudioItem audioitem)
    {
        this$0 = audio457029;
        val$item = audioitem;
    }

    @Override
    public final void onInfoLoaded(AudioInfo audioinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
        this$0.removeDialog(3);
        Audio457029.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (audioinfo != null)
        {
            this$0.trackInfoArtist = audioinfo.artist;
            this$0.trackInfoAlbum = audioinfo.album;
            this$0.trackInfoYear = audioinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always blank here, since this path has no shoutcast data.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio457029.access$5100(this$0);
        // Set before showDialog so dialog creation sees the flag.
        this$0.showingTrackInfo = true;
        Audio457029.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audio457029 this$0;
    final AudioItem val$item;
}
