/*
 * Fronts the app's local SQLite store for channels, happenings and usages, built from one
 * DatabaseManagerHelper that is shared by ChannelManager, HappeningManager and UsageManager. Most
 * operations are wrapped in a Runnable and posted to a single dedicated looper thread. Database
 * jobs therefore run one at a time, in posting order, and off the caller's thread. Each such job
 * reports through a DownloadManagerCallback: the result goes to callCompleted, and any exception
 * goes to callFailed with a database-error string id, both on the database thread. Listener
 * registration, JSON decoding and a few channel calls run directly on the calling thread, and some
 * posted writes take no callback and drop their errors.
 */
package com.rentatix.rentatix.repository;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.rentatix.rentatix.ARClient.DownloadManagerCallback;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.ChannelPrivacy;
import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.Usage;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.interfaces.ChannelManagerListener;
import com.rentatix.rentatix.interfaces.HappeningManagerListener;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DatabaseManager {
    private static final ALog log = new ALog("DBManager");

    private final ChannelManager channelManager;

    private final HappeningManager happeningManager;
    private final UsageManager usageManager;
    /**
     * Set by the background thread once its Looper is prepared; the constructor waits for it, so
     * every posting method below may assume it is non-null.
     */
    private Handler backgroundThreadHandler;

    public DatabaseManager(Context ctx, Handler mainThreadHandler){
        // Schema version 4: a database stored at a lower version is brought up step by step in
        // DatabaseManagerHelper.onUpgrade, and this one helper instance is shared by all three
        // managers.
        DatabaseManagerHelper databaseManagerHelper = new DatabaseManagerHelper(ctx, 4);
        this.channelManager = new ChannelManager(databaseManagerHelper, mainThreadHandler);
        this.happeningManager = new HappeningManager(databaseManagerHelper, mainThreadHandler);
        this.usageManager = new UsageManager(databaseManagerHelper);
        // Looper.prepare must run before the Handler is created so the Handler binds to this
        // thread's queue; Looper.loop then blocks for the thread's lifetime, running posted jobs
        // one after another.
        Thread backgroundThread = new Thread("DatabaseBackgroundThread"){
         public void run(){
            Looper.prepare();
            backgroundThreadHandler = new Handler();
            Looper.loop();
         }
        };
        backgroundThread.start();
        
        // Blocks the constructor, polling every 20 ms, until the new thread has created its
        // Handler; without this a call made right after construction could find the handler null.
        // An interruption is ignored and the wait continues.
        while(backgroundThreadHandler == null){
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Listener registration, JSON decoding and deleteAura run synchronously on the caller's
     * thread, not on the database thread.
     */
    public void registerChannelListener (ChannelManagerListener listener){
        channelManager.registerChannelManagerListener(listener);
    }
    
    public void registerHappeningListener (HappeningManagerListener listener){
        happeningManager.registerHappeningManagerListener(listener);
    }

    public void unregisterChannelListener (ChannelManagerListener listener){
        channelManager.unregisterChannelManagerListener(listener);
    }

    public void unregisterHappeningListener (HappeningManagerListener listener){
        happeningManager.unregisterHappeningManagerListener(listener);
    }
    
    public HappeningManager.HappeningManagerJSONDecodeResult decodeHappeningsJSON(String json) throws JSONException{
        return happeningManager.decodeJSON(json);
    }
    
    public void deleteAura(String linkId) {
		happeningManager.deleteAura(linkId);	
    }
    
    public ChannelManager.WhoppingBigChannelJSONReturnValue decodeChannelsJSON(String json) throws JSONException{
        return channelManager.decodeJSON(json);
    }
    
    public Iterable<Channel> decodeChannelDataJSON(String json) throws JSONException{
        return channelManager.decodeJSONChannelData(json);
    }

    public Iterable<Channel> decodeChannelsJSONList(JSONArray json) throws JSONException {
        return channelManager.decodeJSONResultList(json);
    }
    
	/**
	 * Takes the output of decodeHappeningsJSON: decoding can happen on any thread, while applying
	 * the result is queued on the database thread.
	 */
	public void insertHappeningsJSON(final HappeningManager.HappeningManagerJSONDecodeResult result, final DownloadManagerCallback callback) {

		// Posting returns at once; the job runs later, after any jobs already queued.
		backgroundThreadHandler.post(new Runnable() {
            @Override
            public void run()
            {
				try {
					// Deleted and then inactive link ids are removed before insertion, all inside
					// one job, so no other posted job runs between these steps; the callback
					// receives the list returned by insertJSONResults.
					happeningManager.removeLinksByIds(Arrays.asList(result.deleted.links));					
					happeningManager.removeLinksByIds(Arrays.asList(result.inactive.links));
					List<Happening> results = happeningManager.insertJSONResults(result);
	                onSuccess(callback, results);
				} catch (Exception e) {
					handleException(callback, e);
				}
            }
        });
    }

	public void getHappeningsWithinRadius(final LatLong location,
                                          final double radius,
                                          final DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable() {
			@Override
			public void run()
			{
				try {
					List<Happening> happenings = happeningManager.getHappeningsWithinRadius(location, radius);					
					log.info("requestHappenings at %1$s, radius %2$f, returns %3$d", location.toString(), radius, happenings.size());
					onSuccess(callback, happenings);
				} catch (Exception e) {
					handleException(callback, e);
				}
			}
		});    
	}
    
    public void getAnywheresCountForUser(final String username, final DownloadManagerCallback callback){
    	 backgroundThreadHandler.post(new Runnable(){
    		 @Override
			public void run()
    		 {
    			try {
					// The count is boxed to an Integer when handed to onSuccess as an Object.
					int numAnywheres = happeningManager.getAnywheresCountForUser(username);
					log.info("countMyAnywheres, result = %1$d", numAnywheres);
	    			onSuccess(callback, numAnywheres);
				} catch (Exception e) {
					handleException(callback, e);
				}
    		 }
    	 });
    }
    
	public void getAnywheresForUser(final String username, final DownloadManagerCallback callback) {
	   	 backgroundThreadHandler.post(new Runnable(){
   		 @Override
			public void run()
   		 {
   			try {
   				List<Happening> anywheres = happeningManager.getAnywheresCreatedByUser(username);
				log.info("requestMyAnywheres, size = %1$d", anywheres.size());
	    		onSuccess(callback, anywheres);			
   			} catch (Exception e) {
				handleException(callback, e);   				
			} 
   		 }
   	 });
		
	}
	
	public void getHappeningsForUser(final String username, final DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					List<Happening> anywheres = happeningManager
							.getHappeningsCreatedByUser(username);
					log.info("requestMyAnywheres, size = %1$d",
							anywheres.size());
					onSuccess(callback, anywheres);
				} catch (Exception e) {
					handleException(callback, e);
				}
			}
		});

	}
	
	public void getHappening(final String linkId, final DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable(){
			@Override
			public void run()
			{
				try {
					Happening happening = happeningManager.getAuraByLinkId(linkId);
					if (happening.isSuperChannel())
					{
						// Super-channel happenings are not returned
	                    happening = null;
					}
					onSuccess(callback, happening);
				} catch (Exception e) {
					handleException(callback, e);						
				}
			}
		});
	}
	
	public void getLinkIds(final String auraId, final DownloadManagerCallback callback){
	    backgroundThreadHandler.post(new Runnable(){
	        @Override
            public void run()
	        {
	            try {
	                List<String> linkIds = happeningManager.getLinksByAuraId(auraId);
	                onSuccess(callback, linkIds);
	            } catch (Exception e) {
	                handleException(callback, e);                       
	            }
	        }
	    });     
	}

	public void getSuperAnywheres(final DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					List<Happening> anywheres = happeningManager
							.getSuperAnywheres();
					log.info("requestSuperAnywheres, size = %1$d",
							anywheres.size());
					onSuccess(callback, anywheres);
				} catch (Exception e) {
					handleException(callback, e);
				}
			}
		});

	}

	public void getAnywheresNotForUser(final String username, final DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Result order is super anywheres first, then the ones shared with the user
					// appended to the same list.
					List<Happening> anywheres = happeningManager.getSuperAnywheres();
					anywheres.addAll(happeningManager.getSharedAnywheres(username));
					log.info("requestAnywheresNotForUser, size = %1$d",
							anywheres.size());
					onSuccess(callback, anywheres);
				} catch (Exception e) {
					handleException(callback, e);
				}
			}
		});


	}

	public void getNonSuperAnywheres(final String username, final DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					List<Happening> anywheres = happeningManager.getAnywheresCreatedByUser(username);
					// A null entry marks the boundary between the user's own anywheres and the
					// shared ones; for example, 2 own and 3 shared give 6 entries with null at
					// index 2.
					anywheres.add(null);
					anywheres.addAll(happeningManager.getSharedAnywheres(username));
					log.info("requestNonSuperAnywheres, size = %1$d",
							anywheres.size());
					onSuccess(callback, anywheres);
				} catch (Exception e) {
					handleException(callback, e);
				}
			}
		});
	}


    public void getWorldAndLinkIds(final DownloadManagerCallback callback) {
        backgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> links = happeningManager.getAllLinkIds();
                    List<String> worlds = happeningManager.getAllWorldIds();

                    // first holds the link ids and second holds the world ids.
                    Pair<List<String>, List<String>> results = new Pair<List<String>, List<String>>(links, worlds);
                    log.info("requestWorlds and Links, links size = %1$d, worlds size = %2$d", links.size(), worlds.size());
                    onSuccess(callback, results);
                } catch (Exception e) {
                    handleException(callback, e);
                }
            }
        });
    }

    public void deleteInactiveAuras(final Iterable<String> linkIds, final DownloadManagerCallback callback) {
        backgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    happeningManager.removeLinksByIds(linkIds);
                    // Completes with null data, so callers learn only success or failure.
                    onSuccess(callback, null);
                } catch (Exception e) {
                    handleException(callback, e);
                }
            }
        });
    }

	public void insertChannelRankings(final ChannelManager.WhoppingBigChannelJSONReturnValue result, final DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable(){
            @Override
            public void run()
            {
				try {
					channelManager.insertJSONRankings(result);
		            // The callback gets result.outdated from the decoded value, not anything
		            // produced by the insert.
		            onSuccess(callback, result.outdated);
				} catch (Exception e) {
					handleException(callback, e);
				} 
            }
        });		
	}

	public void insertChannelList(final Iterable<Channel> channels, final DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					channelManager.insertResultList(channels);
					onSuccess(callback, null);
				} catch (Exception e) {
					handleException(callback, e);
				}
			}
		});
	}

	public void getChannelByUUID(final String channelID,
			final DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Channel returnChannel = channelManager.getByPrimaryKey(channelID);
					onSuccess(callback, returnChannel);
				} catch (Exception e) {
					handleException(callback, e);
				}
			}
		});
	}

	public void getMyDefaultChannel(final String username, final DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable(){
			@Override
			public void run()
			{
				try {
					Channel returnChannel = channelManager.getMyDefaultChannel(username);
					onSuccess(callback, returnChannel);
				} catch (Exception e) {
					handleException(callback, e);
				}			
			}
		});

	}
	
	public void getChannelsOfKind(final ChannelManager.ChannelFlags kind, final DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable(){

			@Override
			public void run() {
				try {
					List<Channel> channels = channelManager.getChannelsOfKind(kind);
					onSuccess(callback, channels);					
				} catch (Exception e) {
					handleException(callback, e);
				}
			}
		});
	}
	
	public void addChannelRanking(final Iterable<String> channels, final ChannelManager.ChannelFlags flag, final DownloadManagerCallback callback){
		backgroundThreadHandler.post(new Runnable(){

			@Override
			public void run(){
				try {
					boolean rankAdded = channelManager.addChannelRanking(channels, flag);
					// Boxes the boolean so it can travel as the callback's Object payload.
					onSuccess(callback, Boolean.valueOf(rankAdded));
				} catch (Exception e) {
					handleException(callback, e);
				}
			}
		});
	}

	public void removeChannelRanking(final Iterable<String> channels, final ChannelManager.ChannelFlags flag, DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable(){

			@Override
			public void run(){
				try {
					boolean rankRemoved = channelManager.removeChannelRanking(channels, flag);
					onSuccess(callback, Boolean.valueOf(rankRemoved));
				} catch (Exception e) {
					handleException(callback, e);
				}				
			}
		});		
	}

	public void removeChannel(final String channelId, DownloadManagerCallback callback) {
		backgroundThreadHandler.post(new Runnable(){
			@Override
			public void run(){
				try {
					boolean removed = channelManager.deleteObjectByPrimaryKey(channelId);
					onSuccess(callback, Boolean.valueOf(removed));
				} catch (Exception e) {
					handleException(callback, e);
				}				
			}
		});
	}
	
	/**
	 * Runs on the caller's thread, as do getToBeSubscribed and getToBeUnsubscribed below.
	 */
	public void subscribeChannel(Channel channel){
		channelManager.subscribeChannel(channel);
	}
	
	public void unsubscribeChannel(Channel channel){
		channelManager.unsubscribeChannel(channel);
	}
	
	/**
	 * Fire-and-forget: there is no callback, and any exception in the job is discarded.
	 */
	public void incrementAuraCount(final String channelId){
		backgroundThreadHandler.post(new Runnable(){

			@Override
			public void run() {
				try{
					channelManager.incrementAuraCount(channelId);
				} catch (Exception e){
				}
			}
		});
	}

	/**
	 * Renames the owner on channels first, then the creator on happenings; if the channel update
	 * throws, the happening update is skipped and nothing is reported.
	 */
	public void updateRenamedUserDetails(final String oldName, final String newName) {
		backgroundThreadHandler.post(new Runnable(){

			@Override
			public void run() {
				try{
					channelManager.updateChannelOwnerName(oldName, newName);
					happeningManager.updateCreatorName(oldName, newName);
				} catch (Exception e){
				}
			}
		});
	}

	public Iterable<String> getToBeSubscribed() {
		return channelManager.getToBeSubscribed();
	}

	public Iterable<String> getToBeUnsubscribed() {
		return channelManager.getToBeUnsubscribed();
	}
	
	/**
	 * Queued without a callback, and exceptions are dropped, like the other fire-and-forget
	 * writes.
	 */
	public void setDBChannelsSubscription(final Iterable<String> subscriptionSet, final Iterable<String> unsubscriptionSet){
		backgroundThreadHandler.post(new Runnable(){

			@Override
			public void run() {
				try {
					channelManager.setDBChannelsSubscription(subscriptionSet, unsubscriptionSet);
				} catch (Exception e){
				}
			}
		});
	}

	public void setDBChannelPrivacy(final String channelId, final String channelRev, final ChannelPrivacy channelPrivacy) {
		backgroundThreadHandler.post(new Runnable(){

			@Override
			public void run() {
				try {
					channelManager.setDBChannelPrivacy(channelId, channelRev, channelPrivacy);
				} catch (Exception e) {
				}
			}
		});
		
	}

	/**
	 * Runs on the caller's thread rather than through the queue, so it can take effect before
	 * earlier posted jobs have finished.
	 */
	public void flushCache() {
		channelManager.flushCache();
	}

    public void insertUsageInDB(final Usage usage, final DownloadManagerCallback callback) {
        backgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The Boolean from usageManager is passed on unchanged as the callback
                    // payload.
                    Boolean success = usageManager.insertUsageInDB(usage);
                    onSuccess(callback, success);
                } catch (Exception e) {
                    handleException(callback, e);
                }
            }
        });
    }

    public void getAllUsages(final DownloadManagerCallback callback) {
        backgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Usage> usages = usageManager.getAllUsages();
                    onSuccess(callback, usages);
                } catch (Exception e) {
                    handleException(callback, e);
                }
            }
        });
    }

    /**
     * No callback is taken, so the caller cannot learn whether the deletion succeeded.
     */
    public void deleteUsages(final List<Usage> usages) {
        backgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    usageManager.deleteUsages(usages);
                } catch (Exception e) {
                    /* Do nothing */
                }
            }
        });
    }

    /**
     * Shared failure path for posted jobs: it always logs, and when a callback is given it reports
     * the generic database-error string resource rather than the exception itself; a null callback
     * is allowed.
     */
    private void handleException(DownloadManagerCallback callback, Exception e) {
        log.error("Exception occured in database job", e);
        if(callback != null){
            callback.callFailed(null, R.string.rentatix_databaseError);
        }
    }

    /**
     * The callback runs on the database thread, not the main thread, and the first argument passed
     * is always null.
     */
    private void onSuccess(DownloadManagerCallback callback, Object data) {
        if(callback != null){
            callback.callCompleted(null, data);
        }
    }
}
