/*
 * Once a track's tags have been read, fills the owner's track-info fields from them and the item,
 * closes dialog 3 and opens dialog 2.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

final class TagInfoCallback
    implements InfoCallback
{

    TagInfoCallback(Audio457029 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(AudioInfo info)
    {
        owner.removeDialog(3);
        owner.stopRetrieving();
        owner.trackInfoTitle = item.title;
        // A failed read (null) blanks artist, album and year, so the previous track's values are
        // not kept.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setUIAudioInfo();
        owner.showingTrackInfo = true;
        owner.prepareInfoDialog();
        owner.showDialog(2);
    }

    final Audio457029 owner;
    final AudioItem item;
}
