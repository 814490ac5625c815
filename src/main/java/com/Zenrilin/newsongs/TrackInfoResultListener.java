/*
 * Playlist callback for one item: a resolved track is passed on to Audio549605.fetchTrackInfo
 * together with the item.
 */
package com.Zenrilin.newsongs;

final class TrackInfoResultListener implements PlaylistCallback.Listener {
    final Audio549605 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio549605 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(Track track) {
        Audio549605.fetchTrackInfo(this.activity, this.item, track);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Error codes -3 and -1 store the error text as lastTrackInfoUrl; any other code is
        // ignored.
        switch (errorCode) {
        case -3:
        case -1:
            activity.lastTrackInfoUrl = error;
            return;
        }
    }
}
