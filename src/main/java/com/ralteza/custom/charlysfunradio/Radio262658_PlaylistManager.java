package com.ralteza.custom.charlysfunradio;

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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio262658_PlaylistManager extends IntentService {
	/**
	 * Variable containing the current playlist.
	 */
	private static Playlist s_currentPlaylist = null;
	/**
	 * An instance of {@link LocalBroadcastManager} used to send broadcasts.
	 */
	private LocalBroadcastManager m_broadcastManager = null;
	/**
	 * Variable containing the current playlist file loader (if any).
	 */
	private volatile Playlist.PlaylistFile m_playlistLoader = null;
	/**
	 * Variable containing the current playlist expander (if any).
	 */
	private volatile Playlist.PlaylistExpander m_playlistExpander = null;
	/**
	 * Variable indicating whether playlist operations have been cancelled or not.
	 */
	private volatile boolean m_cancelled = false;
	/**
	 * The current status of the service.
	 */
	private volatile PlaylistStatus m_playlistStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Action used to load a playlist.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Action used to expand a previously loaded playlist.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * Action used to save a previously loaded and expanded playlist.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * Action used to cancel the loading or expansion of a playlist.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Extra used to specify the name of the playlist file.
	 */
	private static final String EXTRA_FILENAME = "com.ralteza.custom.charlysfunradio.PlaylistManager.extra.FILENAME";
	/**
	 * Extra used to specify the array of file names (that will go in each playlist item).
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ralteza.custom.charlysfunradio.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra used to specify the array of titles (that will go in each playlist item).
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.ralteza.custom.charlysfunradio.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra used to specify the array of descriptions (that will go in each playlist item).
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralteza.custom.charlysfunradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra used to specify the array of track types (that will go in each playlist item).
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralteza.custom.charlysfunradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra indicating a boolean value indicating whether a playlist must be saved after it has been expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralteza.custom.charlysfunradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra containing the maximum number of milliseconds (since last update) a file can live before it
	 * is considered stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralteza.custom.charlysfunradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Extra used to return the current playlist status.
	 */
	private static final String EXTRA_PLAYLIST_STATUS = "com.ralteza.custom.charlysfunradio.PlaylistManager.extra.STATUS";
	/**
	 * Extra used to return the current playlist id.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.ralteza.custom.charlysfunradio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Constructor for {@link Radio262658_PlaylistManager}.
	 */
	public Radio262658_PlaylistManager() {
		/**
		 * Call the base class constructor.
		 */
		super("Radio262658_PlaylistManager");
	}
	/**
	 * A method used to retrieve an {@link Intent} preloaded with enough information to load or reload the playlist.
	 * @param p_context	The {@link Context} used to retrieve the service resources.
	 * @param p_filename	The name of the playlist file to load (excluding its folder).
	 * @return	The {@link android.content.Intent} to make the request with.
	 */
	static Intent createLoadIntent(Context p_context, String p_filename) {
		/**
		 * Create a new intent.
		 */
		Intent l_Load = new Intent(ACTION_LOAD, null, p_context, Radio262658_PlaylistManager.class);
		/**
		 * Set the necessary parameters.
		 */
		l_Load.putExtra(EXTRA_FILENAME, p_filename);
		// A max age of 0 makes loadPlaylist skip the age check, so loads started from this intent
		// never end as STALE.
		l_Load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		/**
		 * Return back to the caller.
		 */
		return l_Load;
	}
	/**
	 * Method used to load the playlist.
	 * @param p_Filename	The name of the resource to load.
	 * @param p_MaxAge	The maximum number of milliseconds since the last update before which a fresh playlist has to be retrieved.
	 * @return	The inflated playlist object.
	 */
	private Playlist loadPlaylist(String p_Filename, long p_MaxAge) {
		/**
		 * Variable containing the inflated playlist.
		 */
		Playlist l_Playlist = null;
		/**
		 * Allocate a new instance of a playlist file.
		 */
		m_playlistLoader = new Playlist.PlaylistFile();
		/**
		 * Make sure we have a valid instance of the playlist loader.
		 */
		if (m_playlistLoader != null) {
			// The time is sampled before loading, so a file whose m_lastUpdated lies after this
			// moment gives a negative age and is treated as stale below. FileNotFoundException
			// must stay caught before IOException, its superclass, or NOT_FOUND would never be
			// set.
			try {
				/**
				 * Grab the current time.
				 */
				long l_CurrentTime = System.currentTimeMillis();
				/**
				 * Load the playlist file.
				 */
				m_playlistLoader.load(this, p_Filename);
				/**
				 * If the load was cancelled or failed, bail out.
				 */
				if (m_playlistLoader.isCancelled() || m_playlistLoader.m_fileState == Playlist.PlaylistFile.FileState.FAILED) {
					// A failed load ends as ERROR_LOADING; a cancelled one is reported by the caller.
					if (m_playlistLoader.m_fileState == Playlist.PlaylistFile.FileState.FAILED)
						setStatus(PlaylistStatus.ERROR_LOADING);
					/**
					 * Return without a playlist.
					 */
					return(l_Playlist);
				}
				/**
				 * Compute the age of the playlist (if necessary).
				 */
				if (p_MaxAge > 0) {
					/**
					 * Compute the age of the current file.
					 */
					long l_PlaylistAge = l_CurrentTime - m_playlistLoader.m_lastUpdated;
					/**
					 * Check whether the file is valid or stale.
					 */
					if ((l_PlaylistAge < 0) || (l_PlaylistAge > p_MaxAge)) {
						/**
						 * The file is invalid or stale; return a null structure.
						 */
						setStatus(PlaylistStatus.STALE);
						// For example, with a max age of 86,400,000 ms and a file updated
						// 90,000,000 ms ago, the age exceeds the limit and the caller broadcasts
						// PLAYLIST_NOT_LOADED with status STALE.
						return(null);
					}
				}
				/**
				 * Create a new instance of the playlist.
				 */
				l_Playlist = new Playlist(m_playlistLoader, this);
				/**
				 * This looks like a fresh playlist; set the status accordingly.
				 */
				setStatus(PlaylistStatus.FRESH);
				/**
				 * Hand the loaded playlist to the audio service.
				 */
				AudioService.onPlaylistLoaded(l_Playlist);
			}
			catch (FileNotFoundException notFound) {
				/**
				 * Indicate that the file wasn't found.
				 */
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException error) {
				/**
				 * We encountered some sort of error. Indicate that in the field.
				 */
				error.printStackTrace();
				/**
				 * We encountered an error. Indicate that in the field.
				 */
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		/**
		 * Return the playlist.
		 */
		return(l_Playlist);
	}
	/**
	 * Every action and broadcast name is built from this prefix, and the static action constants
	 * call it during class initialisation, so it must not depend on instance state. Changing it
	 * changes the strings that senders and receivers have to match.
	 */
	public static String getActionPrefix() {
		return "com.ralteza.custom.charlysfunradio.Radio262658" + ".PlaylistManager.";
	}
	/**
	 * Method used to set the value of the current playlist.
	 * @param p_playlist	The inflated {@link Playlist} to use.
	 */
	static void setCurrentPlaylist(Playlist p_playlist) {
		// The field is static, so the playlist outlives each service instance and is shared with
		// every caller of getCurrentPlaylist.
		s_currentPlaylist = p_playlist;
	}
	/**
	 * Method used to save a {@link Playlist} to disk.
	 * @param p_Playlist	The {@link Playlist} to save.
	 * @param p_Filename	The name of the file to save it as.	
	 */
	private void savePlaylist(Playlist p_Playlist, String p_Filename) {
		/**
		 * Make sure we have a non null playlist and file name.
		 */
		if ((p_Playlist == null) || (p_Filename == null) || "".equals(p_Filename)) {
			/**
			 * Indicate that there was an error.
			 */
			setStatus(PlaylistStatus.ERROR_SAVING);
			/**
			 * Broadcast an intent indicating that.
			 */
			broadcastError(p_Filename, null);
			/**
			 * Simply return back to the caller.
			 */
			return;
		}
		/**
		 * Set the status of the object to saving.
		 */
		setStatus(PlaylistStatus.SAVING);
		/**
		 * Allocate the appropriate file loader.
		 */
		m_playlistLoader = new Playlist.PlaylistFile(p_Playlist);
		/**
		 * Make sure we could create a file loader property.
		 */
		if (m_playlistLoader == null) {
			/**
			 * Simply bail out.
			 */
			return;
		}
		// The outer handler receives both the rethrown write error and any error from flush or
		// close, and turns them into ERROR_SAVING plus an error broadcast.
		try {
			/**
			 * Set its initial file state.
			 */
			m_playlistLoader.m_fileState = Playlist.PlaylistFile.FileState.SAVING;
			/**
			 * Save the file.
			 */
			DataOutputStream l_Output = null;
			// openFileOutput writes into the app's private files folder and replaces an existing
			// file of that name, so p_Filename must be a bare name without a path separator.
			try {
				/**
				 * Allocate a new output stream.
				 */
				l_Output = new DataOutputStream(new BufferedOutputStream(openFileOutput(p_Filename, MODE_PRIVATE)));
				/**
				 * Save the playlist file.
				 */
				m_playlistLoader.save(l_Output);
				/**
				 * The file was successfully saved.
				 */
				m_playlistLoader.m_fileState = Playlist.PlaylistFile.FileState.SAVED;
			}
			catch (IOException error) {
				/**
				 * Indicate that the file could not be saved.
				 */
				m_playlistLoader.m_fileState = Playlist.PlaylistFile.FileState.FAILED;
				/**
				 * Rethrow the exception.
				 */
				throw error;
			}
			finally {
				/**
				 * Make sure we close the opened file properly.
				 */
				if (l_Output != null) {
					// An exception thrown here replaces any exception already propagating from the
					// catch block above.
					try {
						/**
						 * Flush the contents.
						 */
						l_Output.flush();
					}
					catch (IOException closeError) {
						/**
						 * Push the exception up.
						 */
						throw closeError;
					}
					finally {
						/**
						 * Close the file, even when the flush failed.
						 */
						l_Output.close();
					}
				}
			}
			/**
			 * Indicate that the playlist was correctly saved.
			 */
			setStatus(PlaylistStatus.SAVED);
			/**
			 * Create a new intent.
			 */
			Intent l_Saved = new Intent();
			/**
			 * Set its parameters.
			 */
			l_Saved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			// A receiver's IntentFilter matches only if it lists every category of the intent, so
			// receivers must declare CATEGORY_DEFAULT to get this broadcast.
			l_Saved.addCategory(Intent.CATEGORY_DEFAULT);
			/**
			 * Set the extra containing the file name.
			 */
			l_Saved.putExtra(EXTRA_FILENAME, p_Filename);
			/**
			 * Dispatch the broadcast.
			 */
			m_broadcastManager.sendBroadcast(l_Saved);
		}
		catch (IOException error) {
			/**
			 * Print the error.
			 */
			error.printStackTrace();
			/**
			 * Indicate that there was an error.
			 */
			setStatus(PlaylistStatus.ERROR_SAVING);
			/**
			 * Broadcast the error.
			 */
			broadcastError(p_Filename, null);
		}
	}
	/**
	 * A utility method used to set the internal playlist status.
	 * @param p_Status	The status to set the service to.
	 */
	private void setStatus(PlaylistStatus p_Status) {
		/**
		 * Set the service status.
		 */
		m_playlistStatus = p_Status;
		/**
		 * Save it as a preference for easy retrieval by clients using PlaylistManager.
		 */
		SharedPreferences l_Prefs = getSharedPreferences("com.ralteza.custom.charlysfunradio.Radio262658" + ".PlaylistManager", MODE_PRIVATE);
		// The preferences file name and the "STATUS" key must stay identical to those in
		// readStatus. commit writes synchronously, so a status read right after setStatus returns
		// sees the new value.
		if (l_Prefs  != null) {
			/**
			 * Grab the editor.
			 */
			SharedPreferences.Editor l_StatusEditor = l_Prefs.edit();
			if (l_StatusEditor != null) {
				/**
				 * Save the status.
				 */
				l_StatusEditor.putString("STATUS", p_Status.name());
				/**
				 * Commit the change.
				 */
				l_StatusEditor.commit();
			}
		}
	}
	/**
	 * A utility method used to broadcast that an error has occured.
	 * @param p_Filename	The name of the file on which an error occurred.
	 * @param p_PlaylistId	The id of the playlist on which an error occurred.
	 */
	private void broadcastError(String p_Filename, String p_PlaylistId) {
		/**
		 * Create a new intent.
		 */
		Intent l_Error = new Intent();
		/**
		 * Set its parameters.
		 */
		l_Error.setAction(getActionPrefix() + "broadcast.ERROR");
		// The category rule of the other broadcasts applies here too.
		l_Error.addCategory(Intent.CATEGORY_DEFAULT);
		/**
		 * Set the field indicating that there was an error.
		 */
		l_Error.putExtra(EXTRA_PLAYLIST_STATUS, m_playlistStatus.name());
		// The filename and playlist id extras are omitted when null, so receivers must handle
		// their absence.
		if (p_Filename != null) {
			/**
			 * Set the filename.
			 */
			l_Error.putExtra(EXTRA_FILENAME, p_Filename);
		}
		if (p_PlaylistId != null) {
			/**
			 * Set the playlist id.
			 */
			l_Error.putExtra(EXTRA_PLAYLIST_ID, p_PlaylistId);
		}
		/**
		 * Dispatch the broadcast.
		 */
		m_broadcastManager.sendBroadcast(l_Error);
	}
	/**
	 * Method used to check whether the service is busy loading a playlist or not.
	 * @return	A boolean value indicating whether the service is busy loading a playlist or not.
	 */
	static boolean isLoading(ContextWrapper p_Context) {
		/**
		 * Retrieve the current status of the service.
		 */
		PlaylistStatus l_Status = readStatus(p_Context);
		/**
		 * Return a boolean value indicating whether the service is busy loading a playlist or not.
		 */
		return((l_Status == PlaylistStatus.LOADING) || (l_Status == PlaylistStatus.EXPANDING));
	}
	/**
	 * Method used to retrieve the current playlist.
	 * @return	The current playlist, or {@code null} if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		/**
		 * Return the current playlist.
		 */
		return(s_currentPlaylist);
	}
	/**
	 * Method used to check whether the service is busy saving a playlist or not.
	 * @return	A boolean value indicating whether the service is busy saving a playlist or not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper p_Context) {
		/**
		 * Retrieve the current status of the service.
		 */
		PlaylistStatus l_Status = readStatus(p_Context);
		/**
		 * Return a boolean value indicating whether the service is busy saving a playlist or not.
		 */
		return((l_Status == PlaylistStatus.SAVING) || (l_Status == PlaylistStatus.EXPANDING));
	}
	/**
	 * Method used to check whether the service is busy expanding a playlist or not.
	 * @param p_Context	The {@link ContextWrapper} used to perform the read operation.
	 * @return	A boolean value indicating whether the service is busy expanding a playlist or not.
	 */
	static boolean isExpanding(ContextWrapper p_Context) {
		/**
		 * Return a boolean value indicating whether the service is busy expanding or not.
		 */
		return(readStatus(p_Context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Status is read from shared preferences rather than the instance field, so callers can query
	 * it without a service instance.
	 */
	private static PlaylistStatus readStatus(ContextWrapper p_Context) {
		/**
		 * The status of the service.
		 */
		PlaylistStatus l_Status = PlaylistStatus.UNKNOWN;
		/**
		 * Read the service status from the shared preferences.
		 */
		SharedPreferences l_Prefs = p_Context.getSharedPreferences("com.ralteza.custom.charlysfunradio.Radio262658" + ".PlaylistManager", MODE_PRIVATE);
		// UNKNOWN is returned when no status was ever written. valueOf throws
		// IllegalArgumentException if the stored name matches no PlaylistStatus constant, so
		// renaming a constant breaks statuses already stored.
		if ((l_Prefs != null) && l_Prefs.contains("STATUS"))
			/**
			 * Retrieve the playlist status.
			 */
			l_Status = PlaylistStatus.valueOf(l_Prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		/**
		 * Return back to the caller.
		 */
		return(l_Status);
	}
	/**
	 * The broadcast manager is fetched here, before any intent is handled, and every broadcast in
	 * this class relies on it being set.
	 */
	@Override
	public void onCreate() {
		/**
		 * Call the base class method first.
		 */
		super.onCreate();
		/**
		 * Fetch the broadcast manager.
		 */
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * This runs on the main thread while the worker thread may still be inside onHandleIntent,
	 * which is why the loader, expander and status fields are volatile. While the status is SAVING
	 * the loader state is left untouched.
	 */
	@Override
	public void onDestroy() {
		/**
		 * If there is a playlist process currently on, we stop it.
		 */
		if ((m_playlistStatus != PlaylistStatus.SAVING) && (m_playlistLoader != null)
			&& ((m_playlistLoader.m_fileState == Playlist.PlaylistFile.FileState.LOADING)
			 || (m_playlistLoader.m_fileState == Playlist.PlaylistFile.FileState.SAVING))) {
			/**
			 * The process was busy either loading or saving a playlist file. Set the file state to stop.
			 */
			m_playlistLoader.m_fileState = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// The expander is cancelled only while it is loading or expanding.
		if ((m_playlistExpander != null)
			  && ((m_playlistExpander.m_expandState == Playlist.PlaylistExpander.ExpandState.LOADING)
			   || (m_playlistExpander.m_expandState == Playlist.PlaylistExpander.ExpandState.EXPANDING))) {
			/**
			 * The service was either loading or expanding the previously loaded playlist. We stop it.
			 */
			m_playlistExpander.cancel();
		}
		/**
		 * Call the base class method next.
		 */
		super.onDestroy();
	}
	/**
	 * Intents are handled one at a time, in arrival order, on a single worker thread. A CANCEL
	 * queued here would only run after the current request ends, which is why cancellation acts in
	 * onStartCommand instead.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			/**
			 * Grab the action sent with the service call.
			 */
			String action = intent.getAction();
			// LOADING is set before validation, so isLoading reports true for the whole request,
			// including the early error path.
			if (ACTION_LOAD.equals(action)) {
				/**
				 * Indicate that we're loading an existing playlist definition.
				 */
				setStatus(PlaylistStatus.LOADING);
				/**
				 * Retrieve its parameters.
				 */
				final String l_Filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in
				// an int before widening to long. It applies only when the extra is absent.
				final long   l_MaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
				/**
				 * Make sure the filename contains data.
				 */
				if ((l_Filename == null) || "".equals(l_Filename)) {
					/**
					 * We have no file to load. Indicate that an error occurred.
					 */
					setStatus(PlaylistStatus.ERROR_LOADING);
					/**
					 * Broadcast the error.
					 */
					broadcastError(l_Filename, null);
					/**
					 * We're done here
					 */
					return;
				}
				/**
				 * Load the playlist file.
				 */
				Playlist l_Playlist = loadPlaylist(l_Filename, l_MaxAge);
				/**
				 * If the operation has been cancelled, broadcast the result then bail out.
				 */
				if (m_cancelled || ((m_playlistLoader != null) && m_playlistLoader.isCancelled())
					|| ((m_playlistExpander != null) && m_playlistExpander.isCancelled())) {
					/**
					 * Indicate that we've stopped the load operation.
					 */
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					/**
					 * Broadcast an error intent.
					 */
					broadcastError(l_Filename, null);
				}
				else if (l_Playlist == null) {
					/**
					 * Create a new intent.
					 */
					Intent l_NotLoaded = new Intent();
					/**
					 * Set its parameters.
					 */
					l_NotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					// Receivers read the reason from the status extra, for example STALE or
					// NOT_FOUND.
					l_NotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					/**
					 * Set the status of the playlist.
					 */
					l_NotLoaded.putExtra(EXTRA_PLAYLIST_STATUS, m_playlistStatus.name());
					l_NotLoaded.putExtra(EXTRA_FILENAME, l_Filename);
					/**
					 * Dispatch the broadcast.
					 */
					m_broadcastManager.sendBroadcast(l_NotLoaded);
				}
				else {
					/**
					 * The playlist has been correctly loaded; broadcast the load complete intent.
					 */
					if (l_Playlist != null) {
						/**
						 * Create a new intent.
						 */
						Intent l_Loaded = new Intent();
						/**
						 * Set its parameters.
						 */
						l_Loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						// The playlist becomes current only on a successful load, after
						// loadPlaylist has already handed it to the audio service.
						l_Loaded.addCategory(Intent.CATEGORY_DEFAULT);
						/**
						 * Set the associated playlist.
						 */
						s_currentPlaylist = l_Playlist;
						/**
						 * Set the playlist status parameter.
						 */
						l_Loaded.putExtra(EXTRA_FILENAME, l_Filename);
						// Receivers get the playlist id from this extra, not the playlist object.
						l_Loaded.putExtra(EXTRA_PLAYLIST_ID, l_Playlist.id);
						/**
						 * Dispatch the broadcast.
						 */
						m_broadcastManager.sendBroadcast(l_Loaded);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				/**
				 * Set the current status to expanding.
				 */
				setStatus(PlaylistStatus.EXPANDING);
				/**
				 * Retrieve the base playlist class we're expanding from.
				 */
				Playlist l_Base = s_currentPlaylist;
				// Expansion needs a playlist from an earlier successful load. Without one,
				// ERROR_EXPANDING is broadcast with neither filename nor playlist id.
				if (l_Base != null) {
					/**
					 * Retrieve the playlist id from the current playlist.
					 */
					final String l_PlaylistId = l_Base.id;
					/**
					 * Retrieve the parameters sent along with the expand request.
					 */
					final int l_FilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing resource id extra defaults to 0, which is not a valid resource id,
					// so all four ids must be supplied.
					final int l_TitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int l_DescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					// The empty-string test below does not exclude a null filename. In that case
					// savePlaylist reports ERROR_SAVING.
					final int l_TrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					/**
					 * Retrieve the filename that we need to save the file as.
					 */
					final String l_Filename = intent.getStringExtra(EXTRA_FILENAME);
					/**
					 * Retrieve a value indicating whether we must save the file or not at the end.
					 */
					final boolean l_SaveAfterExpanding = !"".equals(l_Filename)
														&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					/**
					 * Create a variable containing the playlist.
					 */
					Playlist l_Playlist = null;
					// The cancel flag is set on the main thread by onStartCommand, so a cancel
					// that arrived before this point skips expansion entirely.
					if (m_cancelled) {
						/**
						 * Save the expand status.
						 */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						/**
						 * Broadcast the error.
						 */
						broadcastError(null, l_Base.id);
					}
					else if (l_Base != null) {
						/**
						 * Grab the service resources.
						 */
						Resources l_Resources = getResources();
						if (l_Resources != null) {
							/**
							 * Allocate a new playlist expander on the base class.
							 */
							m_playlistExpander = new Playlist.PlaylistExpander(l_Base.id, l_Base.m_mediaId);
							if (m_playlistExpander != null) {
								/**
								 * Load the file definitions used for this call.
								 */
								String[] l_FileList = l_Resources.getStringArray(l_FilesResId);
								String[] l_TitlesList = l_Resources.getStringArray(l_TitlesResId);
								String[] l_DescriptionsList = l_Resources.getStringArray(l_DescriptionsResId);
								String[] l_TrackTypesList = l_Resources.getStringArray(l_TrackTypesResId);
								/**
								 * Setup the playlist expander from the base class
								 */
								m_playlistExpander.m_name = l_Base.name;
								// The expanded playlist takes its name, description, category and
								// language from the base playlist.
								m_playlistExpander.m_description = l_Base.m_description;
								m_playlistExpander.m_category = l_Base.m_category;
								m_playlistExpander.m_language = l_Base.m_language;
								m_playlistExpander.m_folder = l_Base.folder;
								m_playlistExpander.ownerClassName = l_Base.ownerClassName;
								/**
								 * Expand the various files used by the playlist.
								 */
								l_Playlist = m_playlistExpander.expand(l_FileList, l_TitlesList, l_DescriptionsList, l_TrackTypesList).build();
							}
						}
					}
					/**
					 * If the operation has been cancelled, broadcast the result then bail out.
					 */
					if (((m_playlistExpander != null) && m_playlistExpander.isCancelled())) {
						/**
						 * Indicate that we've stopped the expand operation.
						 */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						/**
						 * Broadcast an error intent.
						 */
						broadcastError(null, l_PlaylistId);
					}
					else if (l_Playlist != null) {
						/**
						 * Set the status to expanded.
						 */
						setStatus(PlaylistStatus.EXPANDED);
						/**
						 * Hand the expanded playlist to the audio service.
						 */
						AudioService.onPlaylistExpanded(l_Playlist);
						/**
						 * Create a new intent.
						 */
						if (l_Playlist != null) {
							/**
							 * Create a new intent.
							 */
							Intent l_Expanded = new Intent();
							/**
							 * Set its parameters.
							 */
							l_Expanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							// The audio service was given the expanded playlist, and
							// s_currentPlaylist is replaced by it here.
							l_Expanded.addCategory(Intent.CATEGORY_DEFAULT);
							/**
							 * Set the associated playlist.
							 */
							s_currentPlaylist = l_Playlist;
							/**
							 * Set the playlist status parameter.
							 */
							l_Expanded.putExtra(EXTRA_PLAYLIST_ID, l_Playlist.id);
							/**
							 * Dispatch the broadcast.
							 */
							m_broadcastManager.sendBroadcast(l_Expanded);
						}
						/**
						 * Check whether we need to save the playlist or not.
						 */
						if (l_SaveAfterExpanding) {
							/**
							 * Save the playlist.
							 */
							savePlaylist(l_Playlist, l_Filename);
						}
					}
					else {
						/**
						 * Indicate that the playlist was not properly created
						 */
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						/**
						 * Indicate that there was an error expanding the playlist.
						 */
						broadcastError(null, l_PlaylistId);
					}
				}
				else {
					/**
					 * There's no playlist being loaded. Bail out.
					 */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					/**
					 * Broadcast the error.
					 */
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				/**
				 * Indicate that the service is marked as saving the playlist.
				 */
				setStatus(PlaylistStatus.SAVING);
				/**
				 * Retrieve the file name to save the file as.
				 */
				String l_Filename = intent.getStringExtra(EXTRA_FILENAME);
				/**
				 * Save the current playlist.
				 */
				savePlaylist(s_currentPlaylist, l_Filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/**
				 * Cancellation is handled in onStartCommand.
				 */
			}
		}
	}
	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a CANCEL handled here
	 * can stop work running on the worker thread. stopSelf without an id stops the service even if
	 * other requests are queued.
	 */
	@Override
	public int onStartCommand(Intent p_Intent, int p_Flags, int p_startId) {
		/**
		 * If we're asked to cancel, we disable any current process underway.
		 */
		if ((p_Intent != null) && ACTION_CANCEL.equals(p_Intent.getAction())) {
			/**
			 * Mark that we're cancelled.
			 */
			m_cancelled = true;
			/**
			 * If we're currently loading a playlist, we stop it.
			 */
			if (m_playlistLoader != null) {
				/**
				 * The playlist is being loaded. Set the file state to stop.
				 */
				m_playlistLoader.m_fileState = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			/**
			 * If there is a playlist being expanded, we stop it.
			 */
			if (m_playlistExpander != null) {
				/**
				 * The service was expanding the previously loaded playlist. We stop it.
				 */
				m_playlistExpander.cancel();
			}
			/**
			 * Stop the service.
			 */
			stopSelf();
		}
		// The CANCEL intent is still queued to the worker, where onHandleIntent ignores it.
		return super.onStartCommand(p_Intent, p_Flags, p_startId);
	}
}
