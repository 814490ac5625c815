package com.Zenrilin.newsongs;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blank.
 */
final class Audio549605$18 implements Runnable {
    final Audio549605 activity;
    final AudioItem item;

    Audio549605$18(Audio549605 audio549605, AudioItem audioItem) {
        this.activity = audio549605;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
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
