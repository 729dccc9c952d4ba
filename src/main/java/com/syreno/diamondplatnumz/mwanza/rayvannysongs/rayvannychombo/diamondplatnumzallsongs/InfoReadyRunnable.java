package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/**
 * Shows the info dialog with only the title and description filled in.
 */
final class InfoReadyRunnable implements Runnable {
	final Audio457036 activity;
	final AudioItem item;
	
	InfoReadyRunnable(final Audio457036 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
						activity.removeDialog(3);
						activity.stopRetrieving();
				        activity.trackInfoTitle = item.title;
				        activity.trackInfoArtist = "";
				        activity.trackInfoAlbum = "";
				        activity.trackInfoYear = "";
				        activity.trackInfoShoutcast = "";
				        activity.trackInfoDescription = item.description;
				        activity.setUIAudioInfo();

				        // As in InfoLoadedCallback, the dialog is prepared once this item's
				        // values are set.
				        activity.showingTrackInfo = true;
				        activity.prepareInfoDialog();
				        activity.showDialog(2);
	}
}
