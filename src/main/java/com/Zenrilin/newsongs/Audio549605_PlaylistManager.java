/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts named by getActionPrefix() plus "broadcast."
 * and an event name. A LOAD reads a file into the static currentPlaylist, an EXPAND builds a
 * larger playlist from it using string-array resources and may save the result, and a SAVE writes
 * currentPlaylist to a private file, so EXPAND and SAVE rely on an earlier LOAD or
 * setCurrentPlaylist. Every status change is also persisted in SharedPreferences, which lets the
 * static query methods answer from any context. CANCEL is intercepted in onStartCommand on the
 * main thread and flags the running work.
 */
package com.Zenrilin.newsongs;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549605_PlaylistManager extends IntentService {

	public Audio549605_PlaylistManager() {
		super("Audio549605_PlaylistManager");
	}

	/**
	 * Explicit LOAD intent for this service; a max age of 0 turns off the staleness check in
	 * loadPlaylist, whereas a LOAD without that extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent broadcast = new Intent(
				getActionPrefix() + "action.LOAD", null, context,
				Audio549605_PlaylistManager.class);
		broadcast.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.FILENAME", filename);
		broadcast.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return broadcast;
	}

	/**
	 * Shared by all instances and the static accessors; replaced by a successful LOAD or EXPAND
	 * and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it
	 * through setStatus on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current file and expander jobs are kept in fields so onStartCommand and onDestroy can
	 * mark them cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns a playlist only when the file loads without being cancelled or failing and is not
	 * stale; on success it sets FRESH and notifies AudioService before returning. Example with a
	 * one-day max age of 86,400,000 ms: a file stamped two days ago has an age of 172,800,000, so
	 * the status becomes STALE and null is returned. A timestamp later than now gives a negative
	 * age and is also STALE. A cancelled or FAILED load returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist list = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (!this.playlistFile.isCancelled() &&
					this.playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
					long age = now - this.playlistFile.timestamp;

					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						list = new Playlist(this.playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(list);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus of any instance; the result is
	 * UNKNOWN when nothing was ever written. valueOf throws if the stored text is not an enum
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.Zenrilin.newsongs.Audio549605.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.Zenrilin.newsongs.Audio549605.PlaylistManager.";
	}

	/**
	 * Supplies the playlist that later EXPAND and SAVE requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to an app-private file and tracks progress in playlistFile.state. The
	 * inner finally flushes and then closes the stream, and closes it even if flushing throws. An
	 * IOException from writing, flushing or closing reaches the outer catch, which sets
	 * ERROR_SAVING and broadcasts an error instead of PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistFile(playlist);
		if (this.playlistFile == null) return;
		try {
			this.playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
			DataOutputStream stream = null;
			try {
				stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				this.playlistFile.write(stream);
				this.playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
			} catch (IOException e) {
				this.playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
				throw e;
			} finally {
				if (stream != null) {
					try {
						stream.flush();
					} finally {
						stream.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a later getStatus from another component sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.Zenrilin.newsongs.Audio549605.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast." + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean hasPlaylist(ContextWrapper context) {
		return currentPlaylist != null;
	}

	static boolean isSaved(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.SAVED;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING and EXPANDING both count as loading, while isBusy counts SAVING and EXPANDING; both
	 * read the persisted status.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before onHandleIntent reaches any broadcasting step.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress load or save is marked CANCELLED unless the service status is SAVING, and
		// a pending or running expander is cancelled.
		if (!this.status.equals(PlaylistStatus.SAVING)) {
			if (this.playlistFile != null) {
				if (this.playlistFile.state == Playlist.PlaylistFile.FileState.LOADING ||
						this.playlistFile.state == Playlist.PlaylistFile.FileState.SAVING) {
					this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
					this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING) {
				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Dispatches on the intent action; each branch sets the status first so the static queries
		// report the step while it runs.
		if (intent == null) return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.Zenrilin.newsongs.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.Zenrilin.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
			if (this.cancelled || (this.playlistFile != null &&
					this.playlistFile.isCancelled()) || (this.playlistExpander != null &&
					this.playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				// The status extra tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING when the file failed or was cancelled.
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before broadcasting so receivers calling
				// getCurrentPlaylist see the loaded playlist.
				currentPlaylist = playlist;
				broadcast.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.FILENAME", filename);
				broadcast.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// A local copy of the static field is used, so reassigning that field cannot swap the
			// playlist partway through this expansion.
			Playlist currentPlaylist = Audio549605_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				String currentPlaylistId = currentPlaylist.id;
				// The four extras are resource ids of string arrays that give the expander its
				// files, titles, descriptions and track types; each defaults to 0.
				int filesResId = intent.getIntExtra(
						"com.Zenrilin.newsongs.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.Zenrilin.newsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.Zenrilin.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra(
						"com.Zenrilin.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveFilename = intent.getStringExtra(
						"com.Zenrilin.newsongs.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs the flag and a filename that is not the empty
				// string.
				boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(
						"com.Zenrilin.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (this.cancelled) {
					// May have been cancelled during loading
					// of playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the current id and tracks. The metadata copied
						// below keeps the expanded playlist's title, subtitle, description, image
						// and owner.
						this.playlistExpander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.tracks);
						if (playlistExpander != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] types = null;

							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							types = res.getStringArray(typesResId);

							playlistExpander.title = currentPlaylist.title;
							playlistExpander.subtitle = currentPlaylist.subtitle;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.imageName = currentPlaylist.imageName;
							playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
							playlist = playlistExpander.expand(
									files, titles, descriptions, types).build();
						}
					}
				}
				// Checked after expansion, since a CANCEL arriving during expand() cancels the
				// expander from the main thread.
				if (this.playlistExpander != null &&
						this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				// On success the status becomes EXPANDED, AudioService is notified,
				// currentPlaylist is replaced and PLAYLIST_EXPANDED is sent before any save. A
				// save then moves the status to SAVING and on to SAVED or ERROR_SAVING.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio549605_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra("com.Zenrilin.newsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				return;
			} else {
				// With no current playlist to expand, the error carries neither a filename nor an
				// id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE always writes currentPlaylist; when it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = Audio549605_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra("com.Zenrilin.newsongs.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
	 * work already running on the worker thread. The CANCEL intent is still passed to super, so it
	 * is queued and reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
