package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/**
 * Fallback that shows the info dialog with only the item's title and description and every other
 * field blank.
 */
final class Audio457029$18
    implements Runnable
{

    Audio457029$18(Audio457029 audio457029, AudioItem audioitem)
    {
        this$0 = audio457029;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio457029.access$5300(this$0);
        Audio457029.access$5500(this$0);
        // Fields are set before showDialog(2), which reads them when it builds the dialog.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio457029.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio457029 this$0;
    final AudioItem val$item;
}
