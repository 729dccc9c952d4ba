/*
 * Ends retrieval and copies the fetched info into the owner's track fields, then opens the
 * metadata dialog. Title and description come from the item; artist, album and year come from the
 * result, or are blank when it is null.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/** Shows the track info dialog with the retrieved details. */
final class TrackInfoListener implements InfoCallback {
    final Audio457034 owner;

    final AudioItem item;

    TrackInfoListener(Audio457034 owner, AudioItem item) {
        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void onInfoLoaded(AudioInfo result) {
        owner.removeDialog(Audio457034.TASK1_KEY);
        owner.stopRetrieving();
        owner.trackTitle = item.title;

        if (result != null) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        // The shoutcast field is cleared in both branches.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.setUIAudioInfo();
        owner.showingTrackInfo = true;
        // Called after the fields and UI are set, so the dialog is prepared with the new values.
        owner.prepareInfoDialog();
        owner.showDialog(Audio457034.METADATA_DIALOG_KEY);
    }
}
