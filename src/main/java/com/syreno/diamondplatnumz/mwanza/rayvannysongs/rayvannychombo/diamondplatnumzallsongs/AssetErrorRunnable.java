package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/** Shows the track info dialog without retrieved details. */
final class AssetErrorRunnable implements Runnable {
    final Audio457034 owner;

    final AudioItem item;

    AssetErrorRunnable(Audio457034 audio457034, AudioItem audioitem) {
        owner = audio457034;

        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio457034.access$5300(owner);
        // Unlike the callback with details, this runs access$5500 before the fields are set.
        Audio457034.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio457034.access$5100(owner);
        owner.showingTrackInfo = true;
        // This shows the same dialog as the detailed path, with only the title and description
        // filled in.
        owner.showDialog(2);
    }
}
