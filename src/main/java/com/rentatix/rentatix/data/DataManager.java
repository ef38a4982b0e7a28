/*
 * Serves as the single entry point for session work, server requests and local database work. The
 * constructor builds one SessionManager and one DatabaseManager that share a single Handler, and
 * most methods either forward straight to one of them or wrap the call in a DataManagerJob. Server
 * calls follow one pattern: create a job that carries the caller's state, build a download request
 * with a path and parameters, attach a BasicDownloadManagerDataCallback that may decode or store
 * the response before the responder hears of it, set a priority, and submit the request through
 * the session manager under the job's ID. Local database calls wrap the responder the same way and
 * pass that callback to the database manager. Each method returns its job at once, so results only
 * ever arrive through callbacks.
 */
package com.rentatix.rentatix.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Pair;

import com.rentatix.rentatix.ARClient.DownloadFileRequest;
import com.rentatix.rentatix.ARClient.DownloadJSONArrayRequest;
import com.rentatix.rentatix.ARClient.DownloadJSONObjectRequest;
import com.rentatix.rentatix.ARClient.DownloadManagerCallback;
import com.rentatix.rentatix.ARClient.DownloadRawRequest;
import com.rentatix.rentatix.ARClient.DownloadStringRequest;
import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.ChannelPrivacy;
import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.Usage;
import com.rentatix.rentatix.WorldModel;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.happeningcreator.NewAuraDTO;
import com.rentatix.rentatix.happeningcreator.NewChannelDTO;
import com.rentatix.rentatix.interfaces.ChannelManagerListener;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.HappeningManagerListener;
import com.rentatix.rentatix.interfaces.SessionManagerLogonEvents;
import com.rentatix.rentatix.repository.ChannelManager;
import com.rentatix.rentatix.repository.DatabaseManager;
import com.rentatix.rentatix.repository.HappeningManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one SessionManager for login state and download submission and one DatabaseManager for
 * local storage. Each asynchronous result is tied back to the DataManagerJob that the caller holds
 * while the work runs.
 */
public class DataManager {
	/**
	 * Both managers get the same Handler that every BasicDownloadManagerDataCallback below is also
	 * built with. The SharedPreferences go only to the session manager.
	 */
	public DataManager(Context context, SharedPreferences sharedPrefs, Handler handler) {
		this.handler = handler;
		sessionManager = new SessionManager(sharedPrefs, handler);
		dbManager = new DatabaseManager(context, handler);
	}
	
	
	/**
	 * Replaces the responder of a job that is still in flight, so a result can be redirected by
	 * job ID. The lookup is static in BasicDownloadManagerDataCallback and does not depend on this
	 * instance.
	 */
	public void modifyJobCallback(final int jobId, final DataManagerCallback callback) {
		BasicDownloadManagerDataCallback.modifyJobCallback(jobId, callback);
	}
	

	/**
	 * The outcome comes back to listeners added through registerSessionEventsListener, not as a
	 * return value.
	 */
	public void attemptLogin() {
		sessionManager.attemptLogin();		
	}
	

	public boolean isLoggedOn() {
		return sessionManager.isLoggedOn();
	}

	public void registerSessionEventsListener(SessionManagerLogonEvents listener) {
		sessionManager.registerForLogonEvents(listener);
	}
	
	public void unregisterSessionEventsListener(SessionManagerLogonEvents listener) {
		sessionManager.unregisterForLogonEvents(listener);
	}
		
	
	public String getUsername() {
		return sessionManager.getUserName();
	}

	public String getUserId() {
		return sessionManager.getUserId();
	}

	public boolean isSuperGuestUser() {
		return sessionManager.isSuperGuestUser();
	}

	public void requestCreateUser(final String userName, final String passwd, final String email) {
		sessionManager.requestCreateUser(userName, passwd, email);
	}

	/**
	 * Cancels by the ID given to submitDownloadJob. For each server request in this class, that ID
	 * is the jobID of the DataManagerJob returned to the caller.
	 */
	public void cancelDownloadJob(int jobId) {
		sessionManager.cancelDownloadJob(jobId);
	}


	public void cancelPendingLogin() {
		sessionManager.cancelPendingLogin();
	}


	public void logout() {
		sessionManager.logout();
	}
	

	public void registerChannelListener(final ChannelManagerListener newListener) {
		dbManager.registerChannelListener(newListener);
	}
	

	public void registerHappeningListener(final HappeningManagerListener newListener) {
		dbManager.registerHappeningListener(newListener);
	}

	public void unregisterChannelListener(final ChannelManagerListener oldListener) {
		dbManager.unregisterChannelListener(oldListener);
	}
	

	public void unregisterHappeningListener(final HappeningManagerListener oldListener) {
		dbManager.unregisterHappeningListener(oldListener);
	}
	
	
	/**
	 * Only parses text into a result object. Storing it is a separate step through
	 * insertHappeningsJSON, and requestTrackerSync leaves that step to its caller.
	 */
	public HappeningManager.HappeningManagerJSONDecodeResult decodeHapeningJSON(final String jsonText) throws JSONException {
		return dbManager.decodeHappeningsJSON(jsonText);
	}

	
	public ChannelManager.WhoppingBigChannelJSONReturnValue decodeChannelsJSON(final String jsonText) throws JSONException {
		return dbManager.decodeChannelsJSON(jsonText);
	}


	public Iterable<Channel> decodeChannelsJSONList(final JSONArray channelArray) throws JSONException {
		return dbManager.decodeChannelsJSONList(channelArray);
	}

	
	public void subscribeChannel(final Channel channel) {
		dbManager.subscribeChannel(channel);
	}


	public void unsubscribeChannel(final Channel channel) {
		dbManager.unsubscribeChannel(channel);
	}

	
	public void incrementAuraCount(final String augmentationId) {
		dbManager.incrementAuraCount(augmentationId);
	}
	

	public void flushCache() {
		dbManager.flushCache();
	}
	

	public void deleteAura(final String happeningUUID) {
		dbManager.deleteAura(happeningUUID);
	}
	
	/* Perform any followup events expected from DB because of a rename */
	public void performPostRenameEvents(final String oldUserName, final String newUserName) {
		// Runs with no job or callback, unlike the request methods, so the caller gets no report
		// of when the database work finishes.
		dbManager.updateRenamedUserDetails(oldUserName, newUserName);
	}
	
	
	/**
	 * Fetches all channels around a location without images. The responder gets the decoded result
	 * as soon as it is parsed. Writing the rankings to the database is a separate job whose
	 * completion is reported only to insertCompleteCallback, so the responder does not wait for
	 * that insert.
	 */
	public DataManagerJob requestAllChannelsNewCall(final LatLong location, final DataManagerCallback responder, final DataManagerCallback insertCompleteCallback, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadStringRequest request = new DownloadStringRequest("/channels/getAllGroups");
		
		// Coordinates are passed as doubles here, while requestTrackerSync turns them into strings
		// first.
		request.addParameter(latitudeKey, location.getLatitudeDouble());
		request.addParameter(longitudeKey, location.getLongitudeDouble());

		request.addParameter(includeImagesKey, "false");


		job.logCalled("requestAllChannels", request);

		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error in retrieving channels: " + failureMessage;
			}	

			@Override
			protected Object processResponseData(final Object data) throws IllegalArgumentException {
				// The string request delivers the raw body as a String. A JSONException is
				// rethrown as IllegalArgumentException because that is the only exception
				// processResponseData declares.
				final String jsonData = (String)data;
				try {
					final ChannelManager.WhoppingBigChannelJSONReturnValue got = decodeChannelsJSON(jsonData);
					insertChannelRankings(got, insertCompleteCallback);
					return got;
				} catch (final JSONException e) {
					throw new IllegalArgumentException(e);
				}				
			}
		});
		request.setPriority(4);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
	}
	
	/**
	 * Shared by the channel search. It asks the given path for a JSON array of channels with
	 * images, and adds searchText only when a term is given. It then decodes the array into
	 * Channel objects and inserts them into the database before handing them to the responder.
	 */
	private DataManagerJob requestChannels(final String UrlPartForSearch, final String SearchTerm, final boolean nearBy, 
			final ChannelManager.ChannelFlags flags, 
			final DataManagerCallback responder, final Object state) throws InterruptedException {
		
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadJSONArrayRequest request = new DownloadJSONArrayRequest(UrlPartForSearch);
		if (SearchTerm != null) {
			request.addParameter("searchText", SearchTerm);
		}

		request.addParameter("includeImages", "true");

		job.logCalled("requestChannels", request);
		// Logs the request's serialNumber next to the job ID so the two identifiers can be
		// matched. The two formats differ only in whether the search term is printed.
		if (SearchTerm != null) {

			log.info("Job %1$d, channels as %2$s, search term %3$s, DownloadRequest %4$d", 
					job.jobID, 
					UrlPartForSearch, 
					SearchTerm, 
					request.serialNumber);
		} else {
			log.info("Job %1$d, channels as %2$s, DownloadRequest %3$d", 
					job.jobID, 
					UrlPartForSearch, 
					request.serialNumber);
		}

		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error in retrieving channels: " + failureMessage;
			}	

			@Override
			protected Object processResponseData(final Object data) throws IllegalArgumentException {
				final JSONArray cookedData = (JSONArray)data;
				final Iterable<Channel> retVal;

				try {
					retVal = decodeChannelsJSONList(cookedData);
				} catch (final JSONException e) {
					throw new IllegalArgumentException(e);
				}
				// Passing null means nobody is told when this insert finishes. The responder
				// receives the decoded channels without waiting for them to be stored.
				dbManager.insertChannelList(retVal, null);
				return retVal;
			}
		});
		request.setPriority(2);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
	}
	
	/* gets the data that specifies where to go find the image for the augmentation */
	public DataManagerJob requestAugmentationData(final DataManagerCallback responder, final String augDataUrl, final String augDataId, final boolean isPreload, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);		
		// Downloads to a file keyed by augDataId. No response processing is overridden, so the
		// responder gets whatever the file request delivers.
		final DownloadFileRequest request = new DownloadFileRequest(augDataUrl, augDataId, false);
		
		job.logCalled("requestAugmentationLinks", request);


		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String baseFailureMessage) {
				return "Could not get augmentation data: " + baseFailureMessage;
			}
		});
		// Preloads are queued at priority 5 and other fetches at 2, so the two kinds of fetch of
		// the same data never share a priority.
		request.setPriority(isPreload ? 5 : 2);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
		
	}
	
	/* gets the actual image for the augmentation from the supplied url */
	public DataManagerJob requestAugmentationImageData(final DataManagerCallback responder, final String augDataUrl, final boolean isPreload, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);		
		// Same flow as requestAugmentationData but with a raw request, and priority 1 instead of 2
		// when not preloading. It also logs under the label requestAugmentationLinks, so entries
		// from both methods look the same in the log.
		final DownloadRawRequest request = new DownloadRawRequest(augDataUrl, false);
		
		job.logCalled("requestAugmentationLinks", request);


		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String baseFailureMessage) {
				return "Could not get augmentation data: " + baseFailureMessage;
			}
		});
		request.setPriority(isPreload ? 5 : 1);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
		
	}
	
	/**
	 * Parameter names sent to the server. fetchIdKey and channelIdKey both send "channelId", so
	 * either name produces the same parameter.
	 */
	private static final String limitKey = "limit";
	private static final String worldKey = "worldId";
	private static final String latitudeKey = "latitude";
	private static final String longitudeKey = "longitude";
	private static final String distanceKey = "distance";
	private static final String includeImagesKey = "includeImages";
	private static final String fetchIdKey = "channelId";
	private static final String nameKey = "name";
	private static final String idKey = "_id";
	private static final String pitchKey = "pitch";
	private static final String chHeadingKey = "heading";
	private static final String anchorPointsKey = "anchorPoints";
	private static final String chAugmentationIDKey = "augId";
	private static final String channelIdKey = "channelId";
	private static final String channelKey = "channel";
	private static final String channelRevKey = "channelRev";
	private static final String channelPrivacyKey = "privacy";
	private static final String includeWorldsKey = "includeWorlds";
	private static final String includeThumbnailsKey = "includeThumbnails";
	private static final String includeModelDataKey = "includeModelData";

	private static final String addIdKey = "addId";
	private static final String removeIdKey = "removeId";
	

	/**
	 * Defaults for a tracker sync. The 2 is sent as the limit parameter and the 0.005 as the
	 * distance parameter.
	 */
	private static final int defaultWorldModels = 2;
	private static final double defaultDistanceDegree = 0.005;

	/**
	 * Both arrays must be non-null because their lengths size the vectors. Each world model
	 * becomes a (world ID, revision ID) pair and each augmentation a (link ID, revision ID) pair.
	 * The call then asks for model data, thumbnails and worlds at priority 4.
	 */
	public DataManagerJob requestTrackerSyncForTracker(final DataManagerCallback responder, final LatLong location, final WorldModel[] wms, final Augmentation[] augs, final Object state) {
		Vector<Pair<String, String>> wmentries = new Vector<Pair<String, String>>(wms.length);
		Vector<Pair<String, String>> augentries = new Vector<Pair<String, String>>(augs.length);
		for (WorldModel model : wms) {
			wmentries.add(new Pair<String,String>(model.getWorldId(), model.getRevisionId()));			
		}
		for (Augmentation aug : augs) {
			augentries.add(new Pair<String,String>(aug.getLinkId(), aug.getRevisionId()));						
		}
		return requestTrackerSync(responder, location, defaultDistanceDegree, defaultWorldModels, true, true, true, 4, wmentries, augentries, state);
	}
	

	/**
	 * Looks up happenings around a chosen point. It sends limit 100000, no model data, thumbnails
	 * and worlds included, priority 2, and no known world or link revisions.
	 */
	public DataManagerJob requestLocalHappeningsForSomeOtherLocation(final DataManagerCallback responder, final LatLong location, final double distanceRadius, final Object state) {
		return requestTrackerSync(
				responder,
				location, distanceRadius, 100000, false, true, true, 2, null, null, state
			);
	}

	/**
	 * A light check: limit 1, no model data or thumbnails, worlds included, priority 4 and null
	 * state. The caller's known world and link revisions are attached so they go with the query.
	 */
	public DataManagerJob requestBackgroundDataCheck(
			DataManagerCallback responder, LatLong tlDisplayLatLong,
			Iterable<Pair<String, String>> worldIDAndRevs,
			Iterable<Pair<String, String>> linkIDAndRevs) {
		return requestTrackerSync(responder, tlDisplayLatLong, defaultDistanceDegree, 1, false, false, true, 4, worldIDAndRevs, linkIDAndRevs, null);
	}


	/**
	 * The shared body of the three sync entry points above. It always targets /phone/nearby, and
	 * only the argument values differ between callers.
	 */
	private DataManagerJob requestTrackerSync( final DataManagerCallback responder, 
			final LatLong location, 
			final double distanceRadius, 
			final int limit, 
			final boolean includeModelData, 
			final boolean includeThumbnails, 
			final boolean includeWorlds, 
			final int priority, 
			final Iterable<Pair<String, String>> worldIDAndRevs, 
			final Iterable<Pair<String, String>> linkIDAndRevs, 
			final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		
		final DownloadStringRequest request = new DownloadStringRequest("/phone/nearby");
		
		// Coordinates are turned into strings with Double.toString, while distance, limit and the
		// three flags use the typed addParameter overloads.
		request.addParameter(latitudeKey, Double.toString(location.getLatitudeDouble()));
		request.addParameter(longitudeKey, Double.toString(location.getLongitudeDouble()));
		request.addParameter(distanceKey, distanceRadius);
		request.addParameter(limitKey, limit);
		request.addParameter(includeWorldsKey, includeWorlds);
		request.addParameter(includeThumbnailsKey, includeThumbnails);
		request.addParameter(includeModelDataKey, includeModelData);

		// Each known world becomes a parameter named after its ID with a w_ prefix, with its
		// revision as the value, and links work the same way with l_. For a world "abc" at
		// revision "7", the request carries w_abc=7. Either list may be null, in which case none
		// of those parameters are sent.
		if (worldIDAndRevs != null) {
			for (Pair<String, String> worldKV : worldIDAndRevs) {
				request.addParameter(String.format("w_%1$s", worldKV.first), worldKV.second);
			}
		}	
		if (linkIDAndRevs != null) {
			for (Pair<String, String> worldKV : linkIDAndRevs) {
				request.addParameter(String.format("l_%1$s", worldKV.first), worldKV.second);
			}
		}	
		
		job.logCalled("requestTrackerSync", request);
		
		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String baseFailureMessage) {
				return "Error occured syncing tracker:  " + baseFailureMessage;
			}

			@Override
			protected Object processResponseData(final Object data) throws IllegalArgumentException {
				// Only decodes the response. Nothing is written to the database here, so a caller
				// that wants the happenings stored passes this result to insertHappeningsJSON.
				final String jo = (String)data;
				HappeningManager.HappeningManagerJSONDecodeResult results;
				try {
					results = decodeHapeningJSON(jo);
				} catch (final JSONException e) {
					throw new IllegalArgumentException(e);
				}
				return results;
			}
			
		});
		request.setPriority(priority);
		sessionManager.submitDownloadJob(job.jobID, request);
		
		return job;
	}
	
	/**
	 * Creates a channel from the NewChannelDTO singleton: the icon is uploaded as a file, and the
	 * title and description go up as caption and description. The DTO reference captured here is
	 * read again in the success callback, so its values must still be present when the response
	 * arrives.
	 */
	public DataManagerJob requestCreateChannel(final DataManagerCallback responder, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		final NewChannelDTO channelDTO = NewChannelDTO.getDTO();
		final FileUpload image = channelDTO.getIconImage();
		final DownloadJSONObjectRequest request = new DownloadJSONObjectRequest("/channels/add");
		
		request.files = new ArrayList<FileUpload>();
		request.files.add(image);
		request.addParameter("caption", channelDTO.getTitle());
		request.addParameter("description", channelDTO.getDescription());
		
		job.logCalled("requestCreateChannel", request);
		
		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected Object processResponseData(final Object data) throws IllegalArgumentException {
				final Channel newChannel;
				final byte[] iconImage;
				try {
					// The server's JSON supplies the new Channel. The local icon bitmap is then
					// compressed to PNG and stored with it, so the database holds the image
					// without a second download. The channel is saved as PUBLIC and owned by the
					// current username.
					newChannel = new Channel((JSONObject)data);
					
					//Store channel thumbnail in database
					final ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();
					channelDTO.getIconImage().getBitmap().compress(Bitmap.CompressFormat.PNG, 100, imageOutput);
					iconImage = imageOutput.toByteArray(); 
					
					newChannel.updateFromParts(null, channelDTO.getTitle(), channelDTO.getDescription(), iconImage,
							null, false, ChannelPrivacy.PUBLIC, 0.0F, 0, getUsername());
					// The singleton is destroyed only after its values have been copied into the
					// channel. If the JSON decoding throws first, this line is skipped and the
					// singleton stays in place.
					NewChannelDTO.destroySingleton();
					dbManager.insertChannelList(Arrays.asList(newChannel), null);
					// The new UUID is ranked under MY, so a later requestMyChannels, which reads
					// MY channels from the database, can find the channel without asking the
					// server.
					dbManager.addChannelRanking(Arrays.asList(newChannel.getUUID()), ChannelManager.ChannelFlags.MY, null);
					return newChannel;
				} catch (final JSONException e) {
					throw new IllegalArgumentException("Error decoding JSON");
				}
			}

			
			
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured creating channel: " + failureMessage;
			}
			
			
		});
		request.setPriority(1);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
	}
	
	/**
	 * Deletes a channel on the server by ID and revision. Only after the server succeeds is it
	 * removed locally through deleteChannel, whose responder is null, so the result of that local
	 * removal is reported to no one. The responder receives the raw response body.
	 */
	public DataManagerJob requestDeleteChannel(final DataManagerCallback responder, final String id, final String rev, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadStringRequest request = new DownloadStringRequest("/channels/remove");
		request.addParameter("channelId", id);
		request.addParameter("channelRev", rev);
			
		job.logCalled("requestDeleteChannel", request);
		
		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured deleting channel: " + failureMessage;
			}

			@Override
			protected Object processResponseData(final Object data) throws IllegalArgumentException {
				deleteChannel(null, id);
				return data;
			}
		});
		request.setPriority(1);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
	}
	
	
	/**
	 * Requests one page of augmentation results, 10 per call, with numResults sent as skip. A
	 * caller that already shows 20 results therefore asks the server to skip 20. No response
	 * processing is overridden.
	 */
	public DataManagerJob  requestAugmentationSearchResults(final String searchText, final DataManagerCallback callback, final Object state, final int numResults) {
		final DownloadStringRequest dreq = new DownloadStringRequest("/augmentation/search");
		final DataManagerJob job = new DataManagerJob(state);
		if (searchText != null) {	
			dreq.addParameter("searchText", searchText);
		}
		dreq.addParameter("limit", 10);
	
		dreq.addParameter("includeImages", "true");
		dreq.addParameter("skip", numResults);
		
		dreq.setCallback(new BasicDownloadManagerDataCallback(handler, callback, job));
		job.logCalled("augmentationSearch", dreq);
		dreq.setPriority(1);
		sessionManager.submitDownloadJob(job.jobID, dreq);
		return job;
	}
	

	/**
	 * Asks for up to 20 results in one call, with no skip parameter, so there is no paging.
	 */
	public DataManagerJob  requestBlinkxSearchResults(final String searchText, final DataManagerCallback callback, final Object state) {
		final DownloadStringRequest dreq = new DownloadStringRequest("/phone/searchBlinkx");
		final DataManagerJob job = new DataManagerJob(state);
		if (searchText != null) {	
			dreq.addParameter("searchText", searchText);
		}
		dreq.addParameter("maxResults", 20);
		
		dreq.setCallback(new BasicDownloadManagerDataCallback(handler, callback, job));
		job.logCalled("BlinkxSearch", dreq);
		dreq.setPriority(1);
		sessionManager.submitDownloadJob(job.jobID, dreq);
		return job;
	}
	
	/**
	 * Uploads one file as a new augmentation with the given name. Neither response processing nor
	 * the failure message is overridden.
	 */
	public DataManagerJob  requestCreateAugmentation(final DataManagerCallback callback, final FileUpload upload, final String name,  final Object state) throws InterruptedException {
		final DownloadStringRequest dreq = new DownloadStringRequest("/phone/addAugmentation");
		final DataManagerJob job = new DataManagerJob(state);
		dreq.files = new ArrayList<FileUpload>();
		dreq.files.add(upload);

		dreq.addParameter("name", name);

		dreq.setCallback(new BasicDownloadManagerDataCallback(handler, callback, job));
		job.logCalled("augmentationCreate", dreq);
		dreq.setPriority(2);	
		sessionManager.submitDownloadJob(job.jobID, dreq);
		return job;
	}
	
	/**
	 * Creates a placeholder augmentation of type video with no file attached. requestVideoUpload
	 * can later attach a file to an existing augmentation by its ID and revision. This request is
	 * not passed to logCalled.
	 */
	public DataManagerJob  requestCreateVideoAugmentation(final DataManagerCallback callback, final String name,  final Object state) throws InterruptedException {
		final DownloadStringRequest dreq = new DownloadStringRequest("/phone/addPlaceholderAugmentation");
		final DataManagerJob job = new DataManagerJob(state);

		dreq.addParameter("name", name);
		dreq.addParameter("augType", "video");

		dreq.setCallback(new BasicDownloadManagerDataCallback(handler, callback, job));
		dreq.setPriority(2);	
		sessionManager.submitDownloadJob(job.jobID, dreq);
		return job;
	}
	
	/**
	 * Sends the file to /augmentation/edit, identified by the augmentation's _id and _rev. Like
	 * requestCreateVideoAugmentation, it is not passed to logCalled.
	 */
	public DataManagerJob  requestVideoUpload(final DataManagerCallback callback, final Augmentation augmentation, final FileUpload fileUpload, final Object state) throws InterruptedException {
		final DownloadStringRequest dreq = new DownloadStringRequest("/augmentation/edit");
		final DataManagerJob job = new DataManagerJob(state);
	
		dreq.files = new ArrayList<FileUpload>();
		dreq.files.add(fileUpload);
		
		dreq.addParameter("_id", augmentation.getAugId());
		dreq.addParameter("_rev", augmentation.getAugRevId());
		
		dreq.setCallback(new BasicDownloadManagerDataCallback(handler, callback, job));
		dreq.setPriority(2);	
		sessionManager.submitDownloadJob(job.jobID, dreq);
		return job;
	}
	
	/**
	 * Creates a world from the NewAuraDTO image. Position, heading and pitch are sent only when
	 * the aura is not marked anywhere and has a location, so an anywhere world is created without
	 * coordinates.
	 */
	public DataManagerJob  requestAddWorld(final DataManagerCallback callback, final String name, final Object state) {
		final DownloadStringRequest dreq = new DownloadStringRequest("/phone/addWorld");
		final DataManagerJob job = new DataManagerJob(state);
	
		final NewAuraDTO auraDTO = NewAuraDTO.getDTO();
		final FileUpload image = auraDTO.getWorldImage();
		dreq.files = new ArrayList<FileUpload>();
		dreq.files.add(image);
		dreq.addParameter("name", name);
		final LatLong location = auraDTO.getLocation();
		if (!auraDTO.isAnywhere() && location != null) {
			dreq.addParameter("latitude", location.getLatitudeDouble());
			dreq.addParameter("longitude", location.getLongitudeDouble());
			dreq.addParameter("heading", auraDTO.getHeading());
			dreq.addParameter("pitch", auraDTO.getPitch());
		}
		
		dreq.setCallback(new BasicDownloadManagerDataCallback(handler, callback, job));
		job.logCalled("addWorld", dreq);
		dreq.setPriority(2);	
		sessionManager.submitDownloadJob(job.jobID, dreq);
		return job;
	}

	/**
	 * Creates an anywhere link for the augmentation and world held in the NewAuraDTO. The channel
	 * and location parameters are added only when the DTO has them.
	 */
	public DataManagerJob requestCreateAnywhere(final DataManagerCallback responder, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		final NewAuraDTO auraDTO = NewAuraDTO.getDTO();
		final double[] position = auraDTO.getAugmentationPos();
		final DownloadStringRequest request = new DownloadStringRequest("/phone/addLink");
		// Uses elements 0–3, 6 and 7 of the position array and skips 4 and 5, so the array needs
		// at least eight values. For positions 1 through 8, the string is "(1.0,2.0) (3.0,4.0)
		// (7.0,8.0)", because double concatenation keeps the ".0".
		String anchorPointsString = "(" + position[0] + "," + position[1] + ") "
						+ "(" + position[2] + "," + position[3] + ") "
						+ "(" + position[6] + "," + position[7] + ")";
		request.addParameter(chAugmentationIDKey, auraDTO.getAugmentation().getUid());
		request.addParameter(worldKey, auraDTO.getWorldID());
		request.addParameter(anchorPointsKey, anchorPointsString);
		request.addParameter(nameKey, auraDTO.getTitle());
		final String channelId = auraDTO.getChannelID();
		if (channelId != null) {
			request.addParameter(channelIdKey, channelId);
		}
		final LatLong location = auraDTO.getLocation();
		if (location != null) {
			request.addParameter(latitudeKey, location.getLatitudeDouble());
			request.addParameter(longitudeKey, location.getLongitudeDouble());
		}
		
		request.setPriority(1);
		
		job.logCalled("requestCreateAnywhere", request);
		
		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured creating happening: " + failureMessage;
			}	
		});
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
	}
	
	public DataManagerJob requestFailedAnywheres(final DataManagerCallback responder, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		// Sends no parameters and overrides no processing, so the responder receives the response
		// unchanged.
		final DownloadStringRequest request = new DownloadStringRequest("/phone/getFailedAnywheres");
		
		job.logCalled("requestFailed", request);

		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching failed anywheres: " + failureMessage;
			}	
		});
		request.setPriority(4);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
	}
	

	/**
	 * Removes an anywhere on the server by link ID and revision. The response body is discarded,
	 * and the responder always receives an empty Vector of Happening. Nothing is removed from the
	 * local database here.
	 */
	public DataManagerJob requestDeleteAnywhere(final DataManagerCallback responder, final Object state, final String linkID, final String linkRev) {
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadStringRequest request = new DownloadStringRequest("/phone/removeAnywhere");
		
		request.addParameter("linkId", linkID);
		request.addParameter("linkRev", linkRev);
		

		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured deleting anywhere: " + failureMessage;
			}

			@Override
			protected Object processResponseData(final Object data) throws IllegalArgumentException {
				return new Vector<Happening>();
			}	
		});
		request.setPriority(3);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
	}
	
	
	public DataManagerJob requestDeleteAnywhere(final DataManagerCallback responder, final Object state, final Happening happening) {
		// Takes the link ID and revision from the happening's UUID and revision.
		return requestDeleteAnywhere(responder, state, happening.getUUID(), happening.getRevision() );
	}
	
	
	public DataManagerJob requestShareAnywhere(final DataManagerCallback responder, final Object state, final String anywhereUuid) {
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadStringRequest request = new DownloadStringRequest("/phone/shareAnywhere");
		
		request.addParameter("id", anywhereUuid);

		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected Object processResponseData(final Object data) throws IllegalArgumentException {
				try {
					// Parses the response text as an object and returns only the string at
					// channel._id. A body without a channel object or an _id reaches the
					// responder's failure path as an IllegalArgumentException.
					final JSONObject jHappening = new JSONObject(data.toString());
					final JSONObject jChannel = jHappening.getJSONObject("channel");
					final String channelId = jChannel.getString("_id");
					return channelId;
				} catch (final JSONException e) {
					throw new IllegalArgumentException(e);
				}
			}

			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured sharing anywhere: " + failureMessage;
			}
			
			
		});
		request.setPriority(1);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
	}
	
	
	public DataManagerJob  requestCreateURLAugmentation(final DataManagerCallback responder, final String augName, final String augDataUrl,  final Object state) {
		final DataManagerJob job = new DataManagerJob(state);			
		final DownloadStringRequest request = new DownloadStringRequest("/phone/addUrlAugmentation");
		// The thumbnail comes from the NewAuraDTO world image, so that DTO must be filled before
		// this call even though name and URL are passed in directly.
		final NewAuraDTO auraDTO = NewAuraDTO.getDTO();
		final FileUpload image = auraDTO.getWorldImage();
		request.files = new ArrayList<FileUpload>();
		request.files.add(image);
		request.addParameter("name", augName);
		request.addParameter("url", augDataUrl);
		
		job.logCalled("requestCreateURL", request);
		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured creating augmentation: " + failureMessage;
			}
		});
		request.setPriority(2);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
	}
	

	/**
	 * Wraps a single ID in a set and pairs it with an empty removal set, so nothing is
	 * unsubscribed.
	 */
	public DataManagerJob requestSubmitChannelForSubscription(final DataManagerCallback responder, final String channelId) {
		HashSet<String> subscribeSet = new HashSet<String>(1);
		subscribeSet.add(channelId);
		return requestSubmitChannelsForSubscription(responder, subscribeSet, new HashSet<String>(0) );
	}
	
	private final DatabaseManager dbManager;
	
	/**
	 * Sends the pending subscription changes kept by the database manager and returns false,
	 * without any request, when both lists are empty. The job from
	 * requestSubmitChannelsForSubscription is dropped, so only the responder learns the outcome.
	 */
	public boolean submitModifiedChannelSubscriptions(final DataManagerCallback responder) {
		if (dbManager.getToBeSubscribed().iterator().hasNext() || dbManager.getToBeUnsubscribed().iterator().hasNext()) {		
			requestSubmitChannelsForSubscription(responder, dbManager.getToBeSubscribed(), dbManager.getToBeUnsubscribed() );
			return true;
		}
		return false;
	}


	/**
	 * Every added ID repeats the addId parameter and every removed ID repeats removeId, all in one
	 * request. The job carries no caller state.
	 */
	public DataManagerJob requestSubmitChannelsForSubscription(final DataManagerCallback responder, 
			final Iterable<String> subscriptionSet,
			final Iterable<String> unsubscriptionSet ) {
		
		final DataManagerJob job = new DataManagerJob(null);
		final DownloadJSONObjectRequest request = new DownloadJSONObjectRequest("/channels/subscriptions");
		for (String channelId : subscriptionSet) {
			request.addParameter(addIdKey, channelId);
		}
		for (String channelId : unsubscriptionSet) {
			request.addParameter(removeIdKey, channelId);
		}


		job.logCalled("requestChannelSubscriptions", request);
		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected void postSuccess() {
				dbManager.addChannelRanking(subscriptionSet, ChannelManager.ChannelFlags.SUBSCRIBED, null);
				dbManager.removeChannelRanking(unsubscriptionSet, ChannelManager.ChannelFlags.SUBSCRIBED, null);
				dbManager.setDBChannelsSubscription(subscriptionSet, unsubscriptionSet);
			}
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Channel subscriptions failure: " + failureMessage;
			}
		});
		request.setPriority(2);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
	}

	
	/**
	 * The job carries no state. The privacy value is sent through ChannelPrivacy.getServerValue
	 * rather than as the enum itself.
	 */
	public DataManagerJob requestSubmitChannelForPrivacyChange(final DataManagerCallback responder, 
			final String channelId,
			final String channelRev,
			final ChannelPrivacy privacy ) {
		final DataManagerJob job = new DataManagerJob(null);
		final DownloadJSONObjectRequest request = new DownloadJSONObjectRequest("/channels/changePrivacy");
		request.addParameter(channelIdKey, channelId);
		request.addParameter(channelRevKey, channelRev);
		request.addParameter(channelPrivacyKey, privacy.getServerValue());
		job.logCalled("requestChannelPrivacyChange", request);
		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected Object processResponseData(final Object data) throws IllegalArgumentException {
				Channel updatedChannel;
				try {
					updatedChannel = new Channel((JSONObject)data);
					// Stores the requested privacy together with the revision the server returned,
					// so later edits to this channel carry the current revision.
					dbManager.setDBChannelPrivacy(updatedChannel.getUUID(), updatedChannel.getRevision(), privacy);
					return updatedChannel;
				} catch (JSONException e) {
					throw new IllegalArgumentException(e);
				}
			}

			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Channel privacy change failure: " + failureMessage;
			}
		});
		request.setPriority(1);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
	}

	public DataManagerJob requestChannelData(final DataManagerCallback responder ,final LatLong location, final List<String> allChannels, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);

		// Fetches at most five channels per call. With 12 IDs, the first 5 are requested; with 3,
		// all 3 are. An empty list still sends a request with no channelId parameters.
		final int fetchToValue = Math.min(5, allChannels.size());
		// subList returns a view over allChannels, which the callback relies on. allChannels must
		// therefore support clear and must not be changed structurally before the response
		// arrives.
		final List<String> fetchList = allChannels.subList(0, fetchToValue);		 
		final DownloadStringRequest request = new DownloadStringRequest("/channels/getAll");
		request.addParameter(includeImagesKey, "true");
		request.addParameter(latitudeKey, location.getLatitudeDouble());
		request.addParameter(longitudeKey, location.getLongitudeDouble());


		for (String uuid : fetchList) {
			request.addParameter(fetchIdKey, uuid);
		}
		job.logCalled("requestChannelData", request);
		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error in fetching channel data: " + failureMessage;
			}	

			@Override
			protected Object processResponseData(final Object data) throws IllegalArgumentException {
				final String jsonData = (String)data;
				final Iterable<Channel> fetchedChannels;
				try {
					fetchedChannels = dbManager.decodeChannelDataJSON(jsonData);
				} catch (final JSONException e) {
					throw new IllegalArgumentException(e);
				}
				dbManager.insertChannelList(fetchedChannels, null);
				
				// drop the fetched channels from the caller's list
				fetchList.clear();
				return allChannels;
			}
		});
		request.setPriority(4);
		sessionManager.submitDownloadJob(job.jobID, request);
		return job;
	}
	
	public DataManagerJob requestAurasForChannelWithUuid(final DataManagerCallback responder, final Object state, final String channelId) {
		// Passes the response through unchanged. The failure message includes the channel ID, so a
		// failed request can be told apart by channel.
		final DownloadStringRequest dreq = new DownloadStringRequest("/aura/byChannel");
		final DataManagerJob job = new DataManagerJob(state);

		dreq.addParameter("channelId", channelId);
		
		dreq.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error in fetching auras for channel " + channelId + ": " + failureMessage;
			}
		});
		
		job.logCalled("aurasForChannel", dreq);
		dreq.setPriority(1);	
		sessionManager.submitDownloadJob(job.jobID, dreq);
		return job;
	}

	/**
	 * Works in two steps: it reads all stored usages from the database through requestUsages, then
	 * uploads them in one request as a JSON array in the data parameter. An empty read sends
	 * nothing.
	 */
	public void sendUsages() {
		DataManagerCallback getUsageCallback = new DataManagerCallback() {			
			@Override
			public void JobComplete(final DataManagerJob job, final Object results) {
				final List<Usage> allUsages = (List<Usage>) results;
				//upload usages to backend
				if (!allUsages.isEmpty()) {
					
					// A plain DownloadManagerCallback, so no responder is told the outcome.
					// Success deletes exactly the usages that were read, so any recorded after the
					// read stay for the next send. Failure only logs and keeps them all for
					// another attempt.
					DownloadManagerCallback callback = new DownloadManagerCallback() {				
						@Override
						public void callCompleted(final Object state, final Object data) {
							dbManager.deleteUsages(allUsages);						
						}
						
						@Override
						public void callFailed(final Object state, final int failureMessageId) {
							log.error("Failed to send usage events");
						}
					};
					
					DownloadStringRequest request = new DownloadStringRequest("/phone/saveUsageEvents");
					JSONArray jsonArray = new JSONArray();
					for (Usage usage : allUsages) {
						jsonArray.put(usage.getUsageAsJSON());
					}
					request.addParameter("data", jsonArray.toString());
					request.setGuestDataAllowed(true);
					request.setCallback(callback);
					job.logCalled("sendUsages", request);
					request.setPriority(4);
					// The upload is submitted under the ID of the job that read the usages, so
					// cancelling that job ID also reaches the upload.
					sessionManager.submitDownloadJob(job.jobID, request);
				}
			}

			@Override
			public void JobAbandoned(final DataManagerJob job) {
				log.error("Failed to get usage events" + job.getFailureMessage());				
			}
		};	
		requestUsages(getUsageCallback);
	}
	
	/**  
	 * Accepts the result of decodeHapeningJSON()
	 */
	public DataManagerJob insertHappeningsJSON(HappeningManager.HappeningManagerJSONDecodeResult result, DataManagerCallback callback) {
		// The job has no caller state. The database manager reports completion or failure through
		// the wrapped callback.
		final DataManagerJob job = new DataManagerJob();
		final DownloadManagerCallback wrappedCallback = new BasicDownloadManagerDataCallback(handler, callback, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured decoding Happenings JSON: " + failureMessage;
			}
		};
		dbManager.insertHappeningsJSON(result, wrappedCallback);
		
		return job;		
		
	}
	
	
	/**
	 * Reads world and link IDs from the database through the same call that getDBAuraInfo uses.
	 * The two methods differ only in their failure text.
	 */
	public DataManagerJob requestDownloadedData(DataManagerCallback callback) {
		final DataManagerJob job = new DataManagerJob();
		final DownloadManagerCallback wrappedCallback = new BasicDownloadManagerDataCallback(handler, callback, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching worlds and links: " + failureMessage;
			}
		};
		dbManager.getWorldAndLinkIds(wrappedCallback);
		
		return job;		
	}
	
	
	/**
	 * Called from requestAllChannelsNewCall, which drops the returned job, so completion is
	 * reported only to the given callback.
	 */
	private DataManagerJob insertChannelRankings(ChannelManager.WhoppingBigChannelJSONReturnValue result, DataManagerCallback callback) {
		final DataManagerJob job = new DataManagerJob();
		final DownloadManagerCallback wrappedCallback = new BasicDownloadManagerDataCallback(handler, callback, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured decoding Happenings JSON: " + failureMessage;
			}
		};
		dbManager.insertChannelRankings(result, wrappedCallback);
		
		return job;				
	}
	
	
	public DataManagerJob requestChannelByUUID(DataManagerCallback callback, final String uuid) {
		final DataManagerJob job = new DataManagerJob();
		final DownloadManagerCallback wrappedCallback = new BasicDownloadManagerDataCallback(handler, callback, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching channel: " + failureMessage;
			}
		};
		// Reads from the local database only. No server request is made for a channel that is
		// missing locally.
		dbManager.getChannelByUUID(uuid, wrappedCallback);
		
		return job;		
	}

	public DataManagerJob requestMyDefaultChannel(DataManagerCallback callback) {
		final DataManagerJob job = new DataManagerJob();
		final DownloadManagerCallback wrappedCallback = new BasicDownloadManagerDataCallback(handler, callback, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching channel: " + failureMessage;
			}
		};
		// Looks up the default channel for the session's current username, so the result depends
		// on who is logged in when the call is made.
		dbManager.getMyDefaultChannel(sessionManager.getUserName(), wrappedCallback);
		
		return job;
	}
	
	public DataManagerJob requestPopularChannels(final DataManagerCallback responder, final Object state) throws InterruptedException {
		// This and the other kind-specific methods read channels ranked under a flag in the local
		// database through requestChannelsOfKind. Only requestSearchChannels goes to the server.
		return requestChannelsOfKind(responder, ChannelManager.ChannelFlags.POPULAR, state);
	}

	
	public DataManagerJob requestSearchChannels(final DataManagerCallback responder, final String criteria, final Object state) throws InterruptedException  {
		// Searches on the server with NADA as the flag. The found channels are also inserted into
		// the database by requestChannels.
		return requestChannels("/channels/search", criteria, false, ChannelManager.ChannelFlags.NADA, responder, state);
	}

	
	public DataManagerJob requestMyChannels(final DataManagerCallback responder, final Object state) throws InterruptedException {
		return requestChannelsOfKind(responder, ChannelManager.ChannelFlags.MY, state);
	}

	
	public DataManagerJob requestMostRecentChannels(final DataManagerCallback responder, final Object state) throws InterruptedException {
		return requestChannelsOfKind(responder, ChannelManager.ChannelFlags.RECENT, state);
	}

	
	public DataManagerJob requestRecommendedChannels(final DataManagerCallback responder, final Object state) throws InterruptedException {
		return requestChannelsOfKind(responder, ChannelManager.ChannelFlags.RECOMMENDED, state);
	}

	
	public DataManagerJob requestSubscribedChannels(final DataManagerCallback responder, final Object state) throws InterruptedException {
		return requestChannelsOfKind(responder, ChannelManager.ChannelFlags.SUBSCRIBED, state);
	}

	public DataManagerJob requestNearByChannels(final DataManagerCallback responder, final Object state) throws InterruptedException {
		return requestChannelsOfKind(responder, ChannelManager.ChannelFlags.NEARBY, state);
	}
	
	
	/**
	 * Channels are read from the database by flag. The kind is included in the failure message, so
	 * a failure shows which list could not be read.
	 */
	public DataManagerJob requestChannelsOfKind(final DataManagerCallback responder, final ChannelManager.ChannelFlags kind, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadManagerCallback wrappedCallback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching channels of kind " + kind + ": " + failureMessage;
			}
		};
		dbManager.getChannelsOfKind(kind, wrappedCallback);
		return job;
	}
	

	/* Remove the channel from the database and clear it as last active channel id, if relevant */
	public DataManagerJob deleteChannel(final DataManagerCallback responder, final String id) {
		DataManagerJob job = new DataManagerJob();

		// Clears the last active channel preference before the database removal starts, so that
		// preference never points at a channel being deleted. Storing null for the key removes it,
		// and commit writes the change synchronously.
		final String lastChannel = AppContext.getAppContext().getPreferencesManager().getString("lastChannelId", null);
		if (lastChannel != null && lastChannel.equals(id)) {
			final SharedPreferences.Editor editor = AppContext.getAppContext().getPreferencesManager().edit();
    		editor.putString("lastChannelId", null);
    		editor.commit();
		}
		
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured deleting channel: " + failureMessage;
			}
		};
		dbManager.removeChannel(id, callback);
		
		return job;
	}


	public DataManagerJob requestHappenings(final DataManagerCallback responder, final LatLong location, final double radius) {
		DataManagerJob job = new DataManagerJob();
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching happenings: " + failureMessage;
			}
		};
		// Reads happenings within the radius from the local database. Nothing is fetched from the
		// server here.
		dbManager.getHappeningsWithinRadius(location, radius, callback);
	
		return job;
	}

	
	/**
	 * Count of anywheres for this user.
	 */
	public DataManagerJob requestMyAnywheresCount(final DataManagerCallback responder, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching user anywheres: " + failureMessage;
			}
		};
		// This and the next three reads are scoped to the session's current username or a single
		// link ID. Their failure text is shared and mentions user anywheres.
		dbManager.getAnywheresCountForUser(sessionManager.getUserName(), callback);

		return job;
	}


	/**
	 * Anywheres for this user.
	 */
	public DataManagerJob requestMyAnywheres(final DataManagerCallback responder, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching user anywheres: " + failureMessage;
			}
		};
		dbManager.getAnywheresForUser(sessionManager.getUserName(), callback);

		return job;
	}

	
	/**
	 * Happenings for this user.
	 */
	public DataManagerJob requestMyHappenings(final DataManagerCallback responder, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching user anywheres: " + failureMessage;
			}
		};
		dbManager.getHappeningsForUser(sessionManager.getUserName(), callback);

		return job;
	}

	public DataManagerJob requestHappening(final DataManagerCallback responder, final Object state, String linkId) {
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching user anywheres: " + failureMessage;
			}
		};
		dbManager.getHappening(linkId, callback);

		return job;
	}

	public DataManagerJob requestSuperAnywheres(final DataManagerCallback responder, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching super anywheres: " + failureMessage;
			}
		};
		// Unlike requestNonSuperAnywheres, this read is not filtered by the current username.
		dbManager.getSuperAnywheres(callback);
	
		return job;
	}

	public DataManagerJob requestNonSuperAnywheres(final DataManagerCallback responder, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching non super anywheres: " + failureMessage;
			}
		};
		dbManager.getNonSuperAnywheres(sessionManager.getUserName(), callback);
	
		return job;
	}

	
	public DataManagerJob getDBAuraInfo(final DataManagerCallback responder) {
		final DataManagerJob job = new DataManagerJob();
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching aura info: " + failureMessage;
			}
		};
		// Same database read as requestDownloadedData, with only a different failure message.
		dbManager.getWorldAndLinkIds(callback);
	
		return job;
	}

	
	public DataManagerJob deleteInactiveLinks(final DataManagerCallback responder, final Iterable<String> linkIds) {
		final DataManagerJob job = new DataManagerJob();
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching non super anywheres: " + failureMessage;
			}
		};	
		// Removes the given link IDs from local storage through deleteInactiveAuras. The failure
		// text is shared with other methods and does not name this operation.
		dbManager.deleteInactiveAuras(linkIds, callback);
	
		return job;
	}

	public DataManagerJob getLinkIdForAura(final DataManagerCallback responder, final String auraId, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching non super anywheres: " + failureMessage;
			}
			@Override
			protected Object processResponseData(final Object data) throws IllegalArgumentException {
				// Returns only the first link ID found for the aura. An empty list makes get(0)
				// throw IndexOutOfBoundsException instead of delivering a result.
				final List<?> filters = (List<?>)data;
				return filters.get(0);
			}
		};	
		dbManager.getLinkIds(auraId, callback);	
		return job;
	}


	public DataManagerJob postUsageEvent(final Usage usage, final boolean uploadImmediately) {
		DataManagerJob job = new DataManagerJob();
		
		// The responder is null, so nobody is notified. The callback only triggers an upload after
		// a successful insert.
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, null, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured adding usage to database: " + failureMessage;
			}

			@Override
			protected Object processResponseData(final Object data) throws IllegalArgumentException {
				// The database reports the insert as a Boolean. Usages are uploaded at once only
				// when both uploadImmediately and that result are true; otherwise they wait for a
				// later sendUsages.
				boolean success = (Boolean)data;
				if (uploadImmediately && success) {
					sendUsages();
				}
				return data;
			}
		};	
		dbManager.insertUsageInDB(usage, callback);		
		return job;
	}


	public DataManagerJob requestUsages(final DataManagerCallback responder) {
		final DataManagerJob job = new DataManagerJob();
		final DownloadManagerCallback callback = new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(final String failureMessage) {
				return "Error occured fetching usages: " + failureMessage;
			}
		};	
		// Returns every stored usage, and sendUsages relies on this list to decide what to upload
		// and then delete.
		dbManager.getAllUsages(callback);
		return job;
	}
	
	
	/**
	 * Protected rather than private, so subclasses share the same session and submission path.
	 */
	protected final SessionManager sessionManager;
	/**
	 * The handler shared with both managers and given to every callback built here.
	 */
	private final Handler handler;
		
	/**
	 * All log lines from this class go out under the "dataman" tag.
	 */
	private final static ALog log = new ALog("dataman");
}
