/*
 * Augmentation search screen built on SearchResultList hooks. A search text becomes a data manager
 * request, the JSON reply is decoded into AugmentationDTOs for the list, and a tap stores the
 * chosen augmentation in the NewAuraDTO singleton and closes the screen.
 */
package com.rentatix.rentatix.happeningcreator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.ui.SearchResultList;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;

@Deprecated
public class AugmentationSearch extends SearchResultList<AugmentationDTO> {
	// ==================================
	// FIELDS
	private static final ALog log = new ALog("AugSearch");
	
	// ==================================
	// METHODS
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		AugmentationDTO aug = (AugmentationDTO) getListAdapter().getItem(position);
		NewAuraDTO dto = NewAuraDTO.getDTO();
		dto.setAugmentation(aug);
		
        // The choice is written to the DTO before finishing, so the next screen can read it.
        finish();
	}

	@Override
	protected ArrayAdapter<AugmentationDTO> createListAdapter() {
		return new AugmentationAdapter(this, R.layout.rentatix_augmentationresultrow);
	}

	@Override
	protected int initateSearchRequest(String searchText) {
		// Only the job's ID is returned from the request.
		return AppContext.getAppContext().getDataManager().requestAugmentationSearchResults(searchText, this, null, 0 ).jobID;
	}

	@Override
	protected void getResultsFromJSON(String results, ArrayAdapter<AugmentationDTO> adapter) {
		// Clearing first means a failed parse shows an empty list, not the previous search's
		// results.
		adapter.clear();
		try{
		// Unknown properties are ignored, so only "results" and the properties mapped by
		// AugmentationDTO's constructor matter.
		jsonMapper.getDeserializationConfig().set(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Expects an object with a "results" array; each element goes through AugmentationDTO's
		// JsonCreator constructor, decoding images during the parse.
		AugmentationSearchResults decodedResults = jsonMapper.readValue(results, AugmentationSearchResults.class);
		for (AugmentationDTO newAug : decodedResults.results) {
			adapter.add(newAug);
		}
		}catch(JsonParseException e){
			log.error("getResultsFromJSON; JsonParseException: " ,e);
			showDialog(R.string.rentatix_searchError);
		} catch (JsonMappingException e) {
			log.error("getResultsFromJSON; JsonMappingException: " ,e);
			showDialog(R.string.rentatix_searchError);
		} catch (IOException e) {
			log.error("getResultsFromJSON; IOException: " ,e);
			showDialog(R.string.rentatix_searchError);
		}
	}
	
	// ==================================
	// INNER CLASSES
	// ==================================
	private class AugmentationAdapter extends ArrayAdapter<AugmentationDTO> {
		
		// custom adapter to display our stuff
		public AugmentationAdapter(Context context, int textViewResourceId) {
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
						R.layout.rentatix_augmentationresultrow, null);
			}
			AugmentationDTO aug = getItem(position);
			if (aug != null) {
				ImageView thumb = (ImageView) listItem
						.findViewById(R.id.rentatix_augmentationpreview);
				TextView title = (TextView) listItem
						.findViewById(R.id.rentatix_augmentationtitle);

				if (thumb != null) {
					thumb.setImageBitmap(aug.getImage());
				}

				if (title != null) {
					title.setText(aug.getTitle());
				}

			}
			return listItem;
		}
	}
	
	/**
	 * Matches the top-level reply object; Jackson fills the public field.
	 */
	private static class AugmentationSearchResults{
		public List<AugmentationDTO> results;
	}
}
