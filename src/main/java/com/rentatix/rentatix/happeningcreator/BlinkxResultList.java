/*
 * Video search screen built on SearchResultList hooks. A search text becomes a data manager
 * request, and the JSON reply, a top-level array, is decoded into BlinkxVideo rows whose
 * thumbnails load from URLs. A tap copies the loaded thumbnail into the video, stores the video in
 * the NewAuraDTO singleton and closes the screen.
 */
package com.rentatix.rentatix.happeningcreator;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.ui.SearchResultList;
import com.rentatix.rentatix.ui.URLLoadingImageView;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

public class BlinkxResultList extends SearchResultList<BlinkxVideo> {

	private static final ALog log = new ALog("BlinkxList");
	
	@Override
	protected BlinkxAdapter createListAdapter() {
		return new BlinkxAdapter(this,
				R.layout.rentatix_blinkxresultrow);
	}

	@Override
	protected int initateSearchRequest(String searchText) {
		return AppContext.getAppContext().getDataManager()
				.requestBlinkxSearchResults(searchText, this, null).jobID;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		BlinkxVideo video = (BlinkxVideo) getListAdapter().getItem(position);
		URLLoadingImageView imageView = (URLLoadingImageView) v
				.findViewById(R.id.rentatix_videopreview);
		// Taps are ignored until the row's thumbnail has loaded; the user must tap again later.
		if (imageView.getImageBitmap() != null) {
			// An immutable ARGB_8888 copy gives the video its own bitmap, independent of the row
			// view, which may be reused for another item.
			video.setThumbnail(imageView.getImageBitmap().copy(
					Bitmap.Config.ARGB_8888, false));
			NewAuraDTO dto = NewAuraDTO.getDTO();
			if (dto != null) {
				dto.setBlinkxVideo(video);
			}
			finish();
		}
	}

	@Override
	protected void getResultsFromJSON(String results,
			ArrayAdapter<BlinkxVideo> adapter) {
		// Clearing first means a failed parse shows an empty list, not stale results.
		adapter.clear();

		try {
			// Unknown properties are ignored, so only the properties BlinkxVideo maps matter.
			jsonMapper.getDeserializationConfig().set(
					DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);
			// The anonymous TypeReference keeps the element type, so Jackson builds BlinkxVideo
			// objects rather than maps.
			List<BlinkxVideo> decodedResults = jsonMapper.readValue(results,
					new TypeReference<List<BlinkxVideo>>() {
					});
			for (BlinkxVideo newVid : decodedResults) {
				adapter.add(newVid);
			}
		} catch (JsonParseException e) {
			log.error("getResultsFromJSON; JsonParseException: ",e);
			showDialog(R.string.rentatix_searchError);
		} catch (JsonMappingException e) {
			log.error("getResultsFromJSON; JsonMappingException: ",e);
			showDialog(R.string.rentatix_searchError);
		} catch (IOException e) {
			log.error("getResultsFromJSON; IOException: ",e);
			showDialog(R.string.rentatix_searchError);
		}
		
		// The empty-list text is set after every parse, whether it succeeded or failed.
		TextView noResults = (TextView) this.findViewById(android.R.id.empty);
		noResults.setText(R.string.rentatix_augmentationnoresults);
	}
	
	private class BlinkxAdapter extends ArrayAdapter<BlinkxVideo> {

		// custom adapter to display our stuff
		public BlinkxAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.setNotifyOnChange(true);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View listItem = convertView;
			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (listItem == null) {
				LayoutInflater inflator = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				listItem = inflator.inflate(
						R.layout.rentatix_blinkxresultrow, null);
			}
			BlinkxVideo video = getItem(position);
			if (video != null) {
				URLLoadingImageView thumb = (URLLoadingImageView) listItem
						.findViewById(R.id.rentatix_videopreview);
				TextView title = (TextView) listItem
						.findViewById(R.id.rentatix_videotitle);

				if (thumb != null) {
					// Each binding restarts the load with this row's URL, so a reused row switches
					// to the new video's image.
					thumb.setImageUrl(video.getThumbnailUrl(), null, null);
				}

				if (title != null) {
					title.setText(video.getName());
				}

			}
			return listItem;
		}
	}
}
