/*
 * InfoCallback that, once an item's info arrives, closes dialog 3 and stops retrieval. It copies
 * the item's title and description and the info's artist, album and year into the activity,
 * refreshes its UI and shows dialog 2.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

final class InfoLoadedCallback implements InfoCallback {
	final Audio457036 activity;
	final AudioItem item;
	
	InfoLoadedCallback(final Audio457036 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(final AudioInfo info) {
								activity.removeDialog(3);
						        activity.stopRetrieving();
						        activity.trackInfoTitle = item.title;
						        // A null info still shows the dialog, with empty artist, album and
						        // year rather than values left from an earlier item.
						        if (info != null) {
							        activity.trackInfoArtist = info.artist;
							        activity.trackInfoAlbum = info.album;
							        activity.trackInfoYear = info.year;
						        }
						        else {
							        activity.trackInfoArtist = "";
							        activity.trackInfoAlbum = "";
							        activity.trackInfoYear = "";
						        }
						        activity.trackInfoShoutcast = "";
						        activity.trackInfoDescription = item.description;
						        activity.setUIAudioInfo();

						        // The fields are set first and showingTrackInfo last, before the
						        // dialog is prepared and shown.
						        activity.showingTrackInfo = true;
						        activity.prepareInfoDialog();
						        activity.showDialog(2);
	}
}
