/*
 * Posted by the screen when a bundled asset cannot be opened for its tags. It ends the pending
 * fetch and replaces progress dialog 3 with info dialog 2, which shows only the item's title and
 * description.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

final class AssetOpenFailedRunnable
    implements Runnable
{

    AssetOpenFailedRunnable(Audio457029 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopRetrieving();
        owner.prepareInfoDialog();
        owner.trackInfoTitle = item.title;
        // With no tags read, artist, album, year and status are blanked, so their dialog rows are
        // hidden.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setUIAudioInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio457029 owner;
    final AudioItem item;
}
