/*
 * Runs as a queued background service that loads a playlist from an app-private file, expands the
 * current playlist with track arrays taken from string-array resources, and saves the current
 * playlist back to a file, reporting each outcome as a local broadcast. Load, expand and save
 * requests run one at a time on the service's worker thread through onHandleIntent, while a cancel
 * request is acted on at once in onStartCommand by flagging the volatile cancelled field, the
 * PlaylistFile and the PlaylistExpander that the worker may be using. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static getStatus helpers without binding. The loaded or expanded playlist is kept in
 * a static field, so an expand or save request only works after a load or setCurrentPlaylist has
 * filled it.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.Playlist.PlaylistExpander;
import com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.Playlist.PlaylistFile;
import com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Audio468339_PlaylistManager class takes care of loading/saving/expanding the 
 * Playlists used for this Music Wallpaper Audio468339. 
 *
 */
public class Audio468339_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.Audio468339.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.Audio468339.PlaylistManager.action.EXPAND";
	private static final String ACTION_PREFIX = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.Audio468339.PlaylistManager.";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // keys for SharedPreferences
    private static final String STATUS = "STATUS";
    
    // Extra data for load requests (ie. Intents containing ACTION_LOAD)
    public static final String EXTRA_LOAD_PLAYLIST_FILENAME = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age for a load; 0 or a negative value turns the age check off, and when the
     * extra is absent onHandleIntent falls back to 86400000 ms, one day.
     */
    public static final String EXTRA_LOAD_PLAYLIST_MAX_AGE_MILLISECS = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_EXPAND_PLAYLIST_FILES_RES_ID = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_EXPAND_PLAYLIST_TITLES_RES_ID = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_EXPAND_PLAYLIST_DESCRIPTIONS_RES_ID = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_EXPAND_PLAYLIST_TRACK_TYPES_RES_ID = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra; when true and expansion succeeds, the expanded playlist is saved to the file
     * named by EXTRA_PLAYLIST_FILENAME.
     */
    public static final String EXTRA_EXPAND_PLAYLIST_SAVE_AFTER_EXPANDING = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extra data common to more than one request
    public static final String EXTRA_PLAYLIST_FILENAME = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.PlaylistManager.extra.FILENAME";
   
    // Extra data for Error responses (i.e. Broadcast Intents containing BROADCAST_ERROR)
    public static final String EXTRA_PLAYLIST_STATUS = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.PlaylistManager.extra.STATUS";
    /**
     * Carried by loaded, expanded and error broadcasts; EXTRA_LOAD_PLAYLIST_FILENAME and
     * EXTRA_PLAYLIST_FILENAME hold the same key string, so a filename put under one can be read
     * under the other.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.PlaylistManager.extra.PLAYLIST_ID";
		    
    // Private variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by the worker thread in loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; it holds the file object of the latest load or
     * save.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Set by the expand action and kept afterwards, so a later load's cancellation check also sees
     * a cancelled expander from an earlier expand in the same service instance.
     */
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set on the main thread by a cancel request and read by the worker; nothing in this class
     * sets it back to false, so each later load or expand handled by the same instance takes its
     * cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; filled by a successful load or expand or by
     * setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * An Audio468339_PlaylistManager must always have a no args constructor. It has to
     * call the constructor with a name for the Service.
     */
    public Audio468339_PlaylistManager() {
        // Used to name the worker thread that IntentService runs onHandleIntent on.
        super("Audio468339_PlaylistManager");
    }
     
    /**
     * Creates an Intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audio468339_PlaylistManager.class);
        intent.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so the file is accepted
        // however old it is; leaving the extra out would apply the one-day default instead.
        intent.putExtra(EXTRA_LOAD_PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Receivers can prepend this to build the broadcast action names, e.g. prefix plus
     * broadcast.PLAYLIST_LOADED.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
   
    /**
     * Retrieves the current status of the Playlist.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when no status has been stored yet, e.g. before the first request has run.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes, which lets callers outside the
        // service read the status.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        		  "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.Audio468339.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null ) {
       	 if (sharedPreferences.contains(STATUS)) {
       		 // Enum.valueOf throws IllegalArgumentException if the stored string does not match a
       		 // PlaylistStatus name.
       		 result = PlaylistStatus.valueOf(sharedPreferences.getString(
           		  STATUS, PlaylistStatus.UNKNOWN.name()));
       	 }
        }
        return (result);
    }
    
    /**
     * Sets the current Playlist instance explicitly.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// Lets callers hand over a playlist that the expand or save actions will then use without
    	// a load.
    	Audio468339_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return Audio468339_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Convenience method that returns true if a playlist is currently
     * being expanded. 
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Convenience method that returns true if a playlist is currently being loaded or expanded. 
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	// Reads the persisted status once so both comparisons use the same value.
    	PlaylistStatus _status = getStatus(contextWrapper);
    	return ((_status == PlaylistStatus.LOADING) ||
    			 (_status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Convenience method that returns true if a playlist is currently being saved or expanded. 
     * (Once expansion is complete if needs be it immediately starts saving the playlist). 
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus _status = getStatus(contextWrapper);
    	return ((_status == PlaylistStatus.SAVING) ||
    			 (_status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class is sent through this instance, so it must be set before
        // any request is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    } 
    
    @Override
    public void onDestroy() {
    	  // A save in progress is not cancelled.
    	  if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
    		  // Only a file still loading or saving is switched to CANCELLING, and only while the
    		  // service status is not SAVING.
    		  if (playlistFile.state == PlaylistFileState.LOADING ||
    					playlistFile.state == PlaylistFileState.SAVING) {
    				playlistFile.state = PlaylistFileState.CANCELLING;
    		  }
    	 }	
	     // An expander that is pausing or already paused is cancelled; one in any other state is
	     // left as it is.
	     if (playlistExpander != null) {
	    	 if ( (playlistExpander.state == PlaylistExpander.State.PAUSING) || 
	    		  (playlistExpander.state == PlaylistExpander.State.PAUSED) ) {
	    		   playlistExpander.cancel();
	    	 }
	     }	    
	     super.onDestroy();	    
    }
    
    /**
     * Handles playlist actions contained in Intents: loads a playlist from a file, expands the
     * current playlist with the tracks given as resources, or saves the current playlist to a file.
     * Results and errors are broadcast through the LocalBroadcastManager.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see it even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio468339_PlaylistManager.EXTRA_LOAD_PLAYLIST_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(
                		Audio468339_PlaylistManager.EXTRA_LOAD_PLAYLIST_MAX_AGE_MILLISECS, 
                		86400000L);
                // An empty or missing filename is reported as ERROR_LOADING through the error
                // broadcast, and no file is opened.
                if ( (filename == null) || ("".equals(filename)) ) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
	                // loadPlaylist stores STALE, NOT_FOUND or ERROR_LOADING itself on those
	                // failures, or FRESH on success, and returns null on any failure.
	                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	                boolean loadingSuccessful = true;
	                // Cancellation wins over the result: a cancel request, a cancelled file read
	                // or a cancelled expander from an earlier expand turn the load into
	                // CANCELLED_LOADING, even if a playlist was read.
	                if (cancelled || 
	                    ( (playlistFile != null) && (playlistFile.isCancelled()) ) ||
	                    ( (playlistExpander != null) && (playlistExpander.isCancelled()) ) ) {
	                	loadingSuccessful = false;
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                } else if (playlist == null) {
	                	// The status then stays as loadPlaylist left it, e.g. NOT_FOUND or STALE;
	                	// a read that ended in the FAILED file state leaves it at LOADING.
	                	loadingSuccessful = false;
	                }
	                if (loadingSuccessful) {
	                	if (playlist != null) {
		        	        Intent loadedIntent = new Intent();
		        	        loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
		        	        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	        // The loaded playlist becomes the shared current playlist before
		        	        // receivers are told, so they can fetch it with getCurrentPlaylist.
		        	        currentPlaylist = playlist;
		        	        loadedIntent.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);
		        	        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        	        localBroadcastManager.sendBroadcast(loadedIntent);
	                	}
	                } else if (playlist == null) {    
		        	    Intent notLoadedIntent = new Intent();
		        	    notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		        	    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	    notLoadedIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		        	    notLoadedIntent.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);
		        	 localBroadcastManager.sendBroadcast(notLoadedIntent);
	                }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Stored even when no playlist is current, so EXPANDING is seen briefly before
            	// ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist fullPlaylist;
            	// With no current playlist the request ends with ERROR_EXPANDING and an error
            	// broadcast carrying neither filename nor id.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
                	final String playlistId = playlist.id;
                	boolean expansionSuccesful = false;
                	// Playlist has to be loaded first
                	final int playlistFilesResourceId = intent.getIntExtra(Audio468339_PlaylistManager.EXTRA_EXPAND_PLAYLIST_FILES_RES_ID, 0);
                	final int playlistTitlesResourceId = intent.getIntExtra(Audio468339_PlaylistManager.EXTRA_EXPAND_PLAYLIST_TITLES_RES_ID, 0);
                	final int playlistDescriptionsResourceId = intent.getIntExtra(Audio468339_PlaylistManager.EXTRA_EXPAND_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                	final int playlistTrackTypesResourceId = intent.getIntExtra(Audio468339_PlaylistManager.EXTRA_EXPAND_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(Audio468339_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                	boolean saveAfterExpanding = false;
                	// A null filename passes this test, so the save flag is still read and
                	// savePlaylist later reports ERROR_SAVING for it.
                	if (!"".equals(filename)) {
                		saveAfterExpanding = intent.getBooleanExtra(EXTRA_EXPAND_PLAYLIST_SAVE_AFTER_EXPANDING, 
                				  false);
                	}
                	// A cancel that arrived before this request started ends it here with
                	// CANCELLED_EXPANDING, before any expander is built.
                	if (cancelled) {
                        fullPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                	} else {
	                	if (playlist != null) {
	                		Resources resources = getResources();
	                        if (resources != null) {
		                            // A new expander is built per request from the playlist's id
		                            // and source, and the playlist's attributes, flags, options
		                            // and properties are copied onto it below so the expanded
		                            // playlist can carry them.
		                            playlistExpander = new PlaylistExpander(
		                                  playlist.id,
		                                  playlist.source
		                            );
		                            if (playlistExpander != null) {
		                            	String[] files = resources.getStringArray(playlistFilesResourceId);
		                            	String[] titles = resources.getStringArray(playlistTitlesResourceId);
		                            	String[] descriptions = resources.getStringArray(playlistDescriptionsResourceId);
		                            	String[] trackTypes = resources.getStringArray(playlistTrackTypesResourceId);
			                            playlistExpander.attributes = playlist.attributes;
			                            playlistExpander.flags = playlist.flags;
			                            playlistExpander.options = playlist.options;
			                            playlistExpander.properties = playlist.properties;
			                            
			                            // While this runs, a cancel from onStartCommand or
			                            // onDestroy can reach the expander through the
			                            // playlistExpander field.
			                            fullPlaylist = playlistExpander.expand (files,
	                                		  titles,
	                                		  descriptions,
	                                		  trackTypes).build();
		                            } else {
		                            	fullPlaylist = null;
		                            }
	                        } else {
	                            fullPlaylist = null;
	                        }
	                	} else {
	                		fullPlaylist = null;
	               	}
                	}
                	// Checked after expansion: a cancel during expand discards the result even if
                	// build returned a playlist.
                	if ( (playlistExpander != null) && (playlistExpander.isCancelled()) ) {
            			fullPlaylist = null;
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
                	} else {
                		// Success here only means not cancelled; a null fullPlaylist is still
                		// turned into ERROR_EXPANDING below.
                		expansionSuccesful = true;
                	}
                	if (expansionSuccesful) {
                		if ( fullPlaylist != null) {
    	                	setStatus(PlaylistStatus.EXPANDED);
    	                	// AudioService is told before the broadcast is sent and before
    	                	// currentPlaylist is replaced.
    	                	AudioService.onPlaylistExpanded(fullPlaylist);
    	                	if (fullPlaylist != null) {
    	            	    	Intent expandedIntent = new Intent();
    	            	        expandedIntent.setAction(Audio468339_PlaylistManager.ACTION_PREFIX + 
    	            	            "broadcast.PLAYLIST_EXPANDED");
    	            	        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            	        // The expanded playlist replaces the loaded one as current, so a
    	            	        // later save or expand uses it.
    	            	        currentPlaylist = fullPlaylist;
    	            	        expandedIntent.putExtra(Audio468339_PlaylistManager.EXTRA_PLAYLIST_ID, 
    	            	        	  fullPlaylist.id);
    	            	        localBroadcastManager.sendBroadcast(expandedIntent);
	    	                }
    	                    if (saveAfterExpanding) {
    	                    	// Runs on the same worker thread, so status goes EXPANDED, then
    	                    	// SAVING, then SAVED or ERROR_SAVING, the busy phase that
    	                    	// isSavingOrExpanding covers.
    	                    	savePlaylist(fullPlaylist, filename);
    	                    }
                		} else {
    	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
    	                	broadcastError(null, playlistId);
                		}
                	}
        	    } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the playlist and filename are checked; savePlaylist then
                // stores the final status.
                setStatus(PlaylistStatus.SAVING);
                final String filename = 
                		intent.getStringExtra(Audio468339_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                // The playlist is not loaded here but taken from the current playlist.
                Playlist playlist = currentPlaylist;
                // Save does not read the cancelled flag; a null current playlist or an empty or
                // missing filename ends in ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
          
    }

    /**
     * Handles cancel requests as soon as they arrive, before queued intents are processed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This override runs on the main thread before IntentService queues the intent, so a
        // cancel takes effect while an earlier request is still being handled.
        if (intent != null) {
        	        final String action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;
                	if (playlistFile != null) {
                		playlistFile.state = PlaylistFileState.CANCELLING;
                	}
                	if (playlistExpander != null) {
	            			playlistExpander.cancel();
	                }
                	stopSelf();
                }
        }
    	// Every intent, cancel included, is passed on to IntentService for queueing;
    	// onHandleIntent does nothing for the cancel action.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// Starts as SAVED and is switched to ERROR_SAVING only by the IOException handler, which
    	// drives the error report at the end.
    	PlaylistStatus _status = PlaylistStatus.SAVED;
   	 	if ( (playlist == null) || (filename == null) ||
   		 ("".equals(filename)) ) {
   		 	setStatus(PlaylistStatus.ERROR_SAVING);
   		 	broadcastError(filename, null);
   	 	} else {
     	 // Stored again because this method is also reached from an expand with
     	 // saveAfterExpanding, where status was EXPANDED.
     	 setStatus(PlaylistStatus.SAVING);
         // Kept in the field so onStartCommand and onDestroy can flag it while the write runs.
         playlistFile = new PlaylistFile(playlist);
         if (playlistFile != null) {
	            try {
	            	playlistFile.state = PlaylistFileState.SAVING;
	            	DataOutputStream dos = null;
	            	try { 
	            		  // openFileOutput with MODE_PRIVATE creates or replaces the file in the
	            		  // app's private storage; if it cannot be opened it throws
	            		  // FileNotFoundException, an IOException, before dos is set, so the
	            		  // finally block skips flush and close.
	            		  dos = new DataOutputStream(
	            				  new BufferedOutputStream(
	                		        openFileOutput(filename, MODE_PRIVATE)));
	            	      playlistFile.writePlaylistFile(dos);
	            	      playlistFile.state = PlaylistFileState.SAVED;
	            	    } catch (IOException iOException) {
	            	    	// The file is marked FAILED and the exception rethrown so the outer
	            	    	// handler turns it into ERROR_SAVING and skips the saved broadcast.
	            	    	playlistFile.state = PlaylistFileState.FAILED;
	            	      throw iOException;
	            	    } finally {
	            	    	if (dos != null) {
		            	    	// flush or close can also throw an IOException here. The outer
		            	    	// catch handles it the same way, and close runs even when flush throws.
		            	    	try {
		            	    		dos.flush(); 
		            	    	} finally {
			            	    	dos.close(); 
		            	    	}
	            	    	}
	            	    } 
	            // Reached only after write, flush and close all succeeded.
	            setStatus(_status);
	            Intent intent = new Intent();
	            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
	            localBroadcastManager.sendBroadcast(intent);
		    } catch (IOException iOException) {
		    	_status = PlaylistStatus.ERROR_SAVING;
		    	iOException.printStackTrace();
		    }
         } else {
        	 return;
         }
         // Only executed if there has been an error.
         if (_status == PlaylistStatus.ERROR_SAVING) {
        	  // Stores the error in the field as well, since broadcastError sends the field's
        	  // status name.
        	  setStatus(PlaylistStatus.ERROR_SAVING);
        	  broadcastError(filename, null);
         }
   	 }
    }
        
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	 // A new file object per load, kept in the field so a cancel can flag it while
    	 // readPlaylistFile runs.
    	 playlistFile = new PlaylistFile();
    	 Playlist playlist;
         if (playlistFile != null) {
        	  PlaylistStatus _status = PlaylistStatus.FRESH;
	          try {
	        	// The clock is read before the file, so time spent reading does not add to the
	        	// measured age.
	        	long now = System.currentTimeMillis();
	        	playlistFile.readPlaylistFile(this, filename);
				// Example: with maxAgeMilliSecs 86400000 and a timestamp 90000000 ms before now,
				// age is 90000000, above the limit, so the file is STALE; a timestamp later than
				// now gives a negative age and is STALE too.
				long playlistAge = now - playlistFile.timestamp;
	            // A cancelled or failed read yields null but leaves _status FRESH, so no status is
	            // stored here and the caller decides what to report.
	            if (playlistFile.isCancelled() || 
	            	(playlistFile.state == PlaylistFileState.FAILED)) {
	            	playlist = null;
	            } else {
					if ( (maxAgeMilliSecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs)) ) {
		            	_status = PlaylistStatus.STALE;
		            	playlist = null;
		            } else {
			            // FRESH is stored and AudioService notified only on this path, before
			            // onHandleIntent checks for cancellation.
			            playlist = new Playlist(playlistFile, this);
			            setStatus(_status);
			            AudioService.onPlaylistLoaded(playlist);
	            	}
		    	}
	          } catch (FileNotFoundException fnfe) {
	        	  // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
	        	  // must stay before the IOException one, its parent type.
	        	  _status = PlaylistStatus.NOT_FOUND;
	        	  playlist = null;
	          } catch (IOException iOException) {
		    	_status = PlaylistStatus.ERROR_LOADING;
		    	iOException.printStackTrace();
		    	playlist = null;
		    }
	          // Stores STALE, NOT_FOUND or ERROR_LOADING; FRESH was already stored on the success
	          // path.
	          if (_status != PlaylistStatus.FRESH) {
	        	  setStatus(_status);
	          }
         } else {
        	 playlist = null;
         }
         return playlist;
    }
      
    private void setStatus(PlaylistStatus newStatus) {
    	// The field feeds this service's broadcasts; the preference copy feeds getStatus callers.
    	status = newStatus;
    	SharedPreferences sharedPreferences = getSharedPreferences(
      		  "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.Audio468339.PlaylistManager", Context.MODE_PRIVATE);
      	if (sharedPreferences != null ) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
      		if (editor != null ) {
      			editor.putString(STATUS, newStatus.name());
        		// commit writes synchronously on the calling thread, so the stored status is in
        		// place before any broadcast that follows.
        		editor.commit();
        	}
      	}
    	
    }

    /**
     * Status name comes from the field, so callers store the error status first; filename and id
     * are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
	    if (filename != null) {
	    intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    localBroadcastManager.sendBroadcast(intent);
    }
    
}
