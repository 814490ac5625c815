/*
 * Runnable that removes the activity's dialog 3 and resets and refreshes its track-info display.
 * It then fills the track-info fields from the item's title and description alone, blanks artist,
 * album, year and shoutcast, and shows dialog 2.
 */
package com.Zenrilin.newsongs;

final class ItemInfoDialogRunnable implements Runnable {
    final Audio549605 activity;
    final AudioItem item;

    ItemInfoDialogRunnable(Audio549605 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio549605.resetTrackInfo(activity);
        Audio549605.refreshTrackInfoDisplay(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio549605.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
};
