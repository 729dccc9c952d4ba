package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/** Shows the track info dialog without retrieved details. */
final class AssetErrorRunnable implements Runnable {
    final Audio457034 owner;

    final AudioItem item;

    AssetErrorRunnable(Audio457034 owner, AudioItem item) {
        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio457034.TASK1_KEY);
        owner.stopRetrieving();
        // Unlike the callback with details, this runs prepareInfoDialog before the fields are set.
        owner.prepareInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.setUIAudioInfo();
        owner.showingTrackInfo = true;
        // This shows the same dialog as the detailed path, with only the title and description
        // filled in.
        owner.showDialog(Audio457034.METADATA_DIALOG_KEY);
    }
}
