package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

/**
 * Shows the info dialog with only the title and location filled in.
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
						// Here prepareInfoDialog runs before the fields are assigned, unlike
						// InfoLoadedCallback, so the dialog is prepared before this item's values
						// are set.
						activity.prepareInfoDialog();
				        activity.infoTitle = item.title;
				        activity.infoArtist = "";
				        activity.infoAlbum = "";
				        activity.infoGenre = "";
				        activity.infoComment = "";
				        activity.infoLocation = item.location;
				        activity.setUIAudioInfo();

				        activity.infoAvailable = true;
				        activity.showDialog(2);
	}
};
