/*
 * Receives fetched TrackInfo for an item and shows it. Dialog 3 is removed, the activity's
 * track-info fields are filled from the item's title and description plus the info's artist, album
 * and year, and dialog 2 is shown.
 */
package com.Zenrilin.newsongs;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio549605 activity;
    final AudioItem item;

    TrackInfoDialogListener(Audio549605 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio549605.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio549605.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio549605.refreshTrackInfoDisplay(activity);
        activity.showDialog(2);
    }
};
