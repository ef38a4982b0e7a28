/*
 * Shows nearby happenings in a horizontal strip, nearest first, each with a thumbnail and a
 * caption giving its name and distance. On attach it requests happenings around the current
 * location and registers for happening and location updates; on detach it unregisters. Fetched or
 * newly added happenings pass through addToHappeningsList into LocalHappeningList, which filters
 * them, keeps them sorted and notifies the ImageAdapter so the strip redraws. The parent view is
 * cast to a SlidingDrawer, which opens when an entry is added while not tracking and is closed and
 * hidden when the last entry goes. The adapter, the comparator and the distance filter all read
 * localLocation, and a location change re-sorts the list.
 */
package com.rentatix.rentatix.trackingar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.Statics;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.HappeningManagerListener;
import com.rentatix.rentatix.interfaces.LocationCentralListener;
import com.devsmart.android.ui.HorizontalListView;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class HappeningGallery extends HorizontalListView implements
                AdapterView.OnItemSelectedListener, HappeningManagerListener, DataManagerCallback, LocationCentralListener {

    /**
     * Width and height requested for each thumbnail, and also the width used to estimate how many
     * caption characters fit.
     */
    static final int THUMBNAIL_SIZE = 100;

    /**
     * Adapter class for use in the gallery of trackable assets
     *
     */
    public class ImageAdapter extends BaseAdapter {

        @Override
        @SuppressWarnings("javadoc")
        public int getCount() {
            // The count follows happeningsList, so isEmpty of the gallery reflects the list size.
            return happeningsList.size();
        }

        @Override
        @SuppressWarnings("javadoc")
        public Object getItem(int position) {
            // Returns the boxed position, not the Happening, so callers must index happeningsList
            // themselves.
            return position;
        }

        @Override
        @SuppressWarnings("javadoc")
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("javadoc")
        public View getView(int position, View convertView, ViewGroup parent) {
            View trayItem = convertView;
            // Recycled views are reused, and a layout is inflated only when none is offered.
            if (trayItem == null) {
                LayoutInflater inflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                trayItem = inflator.inflate(R.layout.rentatix_happeningtrayitem, null);
            }

            Happening happening = happeningsList.get(position);
            if (happening != null) {
                ImageView thumb = (ImageView) trayItem.findViewById(R.id.rentatix_worldimage);
                TextView  caption = (TextView) trayItem.findViewById(R.id.rentatix_caption);
                // Distance is rounded to whole metres, so 123.6 becomes "124m".
                String distance = Math.round(Statics.distanceBetweenPoints(happening.getLocation(),
                                                localLocation)) + "m";

                if (thumb != null) {
                    Drawable imageDrawable = happeningsList.getThumbnailFor(position);
                    thumb.setImageDrawable(imageDrawable);

                    // make the string fit
                    int charsAllowed = Math.round((HappeningGallery.THUMBNAIL_SIZE) / (caption.getTextSize()));
                    String name = happening.getName();
                    String captionMsg = "";
                    // With a text size of 20, charsAllowed is round(100 / 20) = 5. A three-letter
                    // name shows in full, "Festival" becomes "Fes...- 124m", and when charsAllowed
                    // is 4 or less the caption is left empty.
                    if (name.length() < charsAllowed) {
                        captionMsg = name + " - " + distance;
                    } else if (charsAllowed > 4) {
                        captionMsg = name.substring(0, charsAllowed - 2) + "...- " + distance;
                    }
                    caption.setText(captionMsg);

                }
            }

            return trayItem;
        }
    }


    private class LocalHappeningList extends ArrayList<Happening> {
        /**
         * Upper bound on list size; once reached, a newcomer must be nearer than the current last
         * entry to get in.
         */
        private final int MAX_DISPLAYED_HAPPENINGS = 50;
        /**
         * Applied only on add; entries already in the list stay when the user moves away, and are
         * only re-sorted.
         */
        private final int MAX_HAPPENING_DISTANCE = 300; // in metres

        /**
         * Orders by distance to localLocation, breaking exact ties by hashCode.
         */
        private final Comparator<Happening> nearestHappeningComparator = new java.util.Comparator<Happening>() {
            @Override
            public int compare(Happening hap0, Happening hap1) {
                double difference = Statics.distanceBetweenPoints(hap0.getLocation(), localLocation) -
                                        Statics.distanceBetweenPoints(hap1.getLocation(), localLocation);
                return (difference == 0)? hap0.hashCode() - hap1.hashCode()
                                        : (difference < 0)  ? -1 : 1; // doing integer cast will zero difference < 1
            }
        };

        /**
         * Mirrors the UUIDs held in the list so duplicates are rejected; add, removeById and clear
         * keep it in step.
         */
        private final Set<String> uuidSet = new HashSet<String>(MAX_DISPLAYED_HAPPENINGS);
        /**
         * Soft references let the system reclaim thumbnails under memory pressure; getThumbnailFor
         * rebuilds them on demand.
         */
        private final Map<String, Reference<Drawable>> thumbnailCache = new HashMap<String, Reference<Drawable>>(MAX_DISPLAYED_HAPPENINGS);

        /**
         * Needed after a location change, because every distance the order depends on changes with
         * it.
         */
        public void sort() {
            Collections.sort(this, nearestHappeningComparator);
            imageAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean add(Happening object) {
            boolean added = false;
            // Accepts only happenings that have a location, lie within 300 m and whose UUID is not
            // already listed.
            if (object.getLocation() != null && !(Statics.distanceBetweenPoints(object.getLocation(), localLocation)
                                                    > MAX_HAPPENING_DISTANCE)
                                                    && !uuidSet.contains(object.getUUID())) {

                // check if we can possibly add this happening
                if (isFull()) {
                    // Because the list is sorted, the entry at index 49 is the farthest; the
                    // strict comparison means an equally distant newcomer does not evict it.
                    if (canRemoveLast(object)) {
                        // this happening can push the last happening off
                        removeById(this.get(MAX_DISPLAYED_HAPPENINGS - 1).getUUID());
                    } else {
                        return added;
                    }
                }

                // passes preliminary checks, add
                uuidSet.add(object.getUUID());
                // Finds the first entry the newcomer is not farther than; with distances 10, 50
                // and 80, a happening at 60 stops at 80 and is inserted before it. If no entry
                // qualifies, the iterator ends at the tail and the item is appended.
                ListIterator<Happening> iterator = this.listIterator();
                while (iterator.hasNext()) {
                    if (nearestHappeningComparator.compare(object, iterator.next()) <= 0) {
                        // next() has already stepped past the matching entry, so stepping back
                        // makes iterator.add insert before it.
                        iterator.previous();
                        break;
                    }
                }
                iterator.add(object);
                added = true;
                imageAdapter.notifyDataSetChanged();
            }
            return added;
        }

        private boolean isFull() {
            return (this.size() >= MAX_DISPLAYED_HAPPENINGS);
        }

        private boolean canRemoveLast(Happening object) {
            return (nearestHappeningComparator.compare(object, this.get(this.size() - 1)) < 0);
        }

        /**
         * Linear scan for the first matching UUID; an unknown UUID returns false. The break right
         * after removal matters, because continuing the for-each over a modified list would throw
         * ConcurrentModificationException.
         */
        public boolean removeById(String uuid) {
            boolean removed = false;
            for (Happening object : this) {
                if (object.getUUID().equals(uuid)) {
                    removed = super.remove(object);
                    if (removed) {
                        uuidSet.remove(uuid);
                        thumbnailCache.remove(uuid);
                        imageAdapter.notifyDataSetChanged();
                        if (isEmpty()) {
                            // Resolves to this list's own isEmpty, so the drawer is closed and
                            // hidden once the last happening goes.
                            SlidingDrawer slidingDrawer = (SlidingDrawer) getParent();
                            slidingDrawer.animateClose();
                            slidingDrawer.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
            }
            return removed;
        }

        @Override
        public void clear() {
            // The UUID set and cache are reset too, so the same happenings can be added again
            // afterwards.
            super.clear();
            uuidSet.clear();
            thumbnailCache.clear();
            imageAdapter.notifyDataSetChanged();
        }

        /**
         * Builds the drawable when there is no cache entry or its referent has been collected;
         * otherwise it reuses the cached one.
         */
        public Drawable getThumbnailFor(int position) {
            Happening item = this.get(position);
            Reference<Drawable> cachedImage = thumbnailCache.get(item.getUUID());
            Drawable imageDrawable;
            if (cachedImage == null || cachedImage.get() == null) {
                imageDrawable = item.getNormalizedDrawableForContextWithSize(getContext(),
                                                            THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                thumbnailCache.put(item.getUUID(), new SoftReference<Drawable>(imageDrawable));
            } else {
                imageDrawable = cachedImage.get();
            }

            return imageDrawable;
        }
    }


    private ImageAdapter imageAdapter;
    private DataManager dataService;
    private final LocalHappeningList happeningsList = new LocalHappeningList();
    /**
     * Read by the adapter, the comparator and the add filter; set at initialize and replaced on
     * each location change.
     */
    LatLong localLocation;
    /**
     * When true, adding happenings does not auto-open the tray.
     */
    private boolean tracking;

    /**
     * @param context the application context
     */
    public HappeningGallery(Context context) {
        super(context);
        initialize();
    }

    /**
     * @param context the application context
     * @param attrs the xml attributes from the view's declaration in the layout file
     */
   public HappeningGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Shared by both constructors; it takes the starting location from the location service once.
     */
    private void initialize() {
        imageAdapter = new ImageAdapter();
        setAdapter(imageAdapter);
        dataService = AppContext.getAppContext().getDataManager();
        localLocation = AppContext.getAppContext().getLocationCentral().getLocationAsLatLong();
        setOnItemSelectedListener(this);
        tracking = false;
    }

    @Override
    public void onAttachedToWindow() {
        // Results of this request arrive in JobComplete, which replaces the whole list.
        dataService.requestHappenings(this, localLocation, 0.005);
        dataService.registerHappeningListener(this);

        AppContext.getAppContext().getLocationCentral().requestNotifications(this);
    }

    @Override
    public void onDetachedFromWindow() {
        // Mirrors onAttachedToWindow so no further updates reach a detached view.
        dataService.unregisterHappeningListener(this);

        AppContext.getAppContext().getLocationCentral().unRequestNotifications(this);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // currently not used
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // currently unused
    }

    /**
     * @return true if the current list of happenings is empty
     */
    public boolean isEmpty() {
        // Uses the adapter count, which equals the list size.
        return imageAdapter.getCount() == 0;
    }

    /**
     * @return true if the user is currently tracking a Happening
     */
    public boolean isTracking() {
        return tracking;
    }

    /**
     * set the tracking state
     * @param tracking true if user is tracking a happening, false otherwise
     */
    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    @Override
    public void onLocationChanged(LatLong location) {
        // The location is only stored and the list re-sorted; entries now beyond 300 m are not
        // dropped.
        this.localLocation = location;
        happeningsList.sort();
    }

    @Override
    public void onProviderDisabled(String arg0) {
        // Do nothing for now
    }

    @Override
    public void onProviderEnabled(String arg0) {
        // Do nothing for now
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        // Do nothing for now
    }

    // *********** HappeningManagerListener methods ***********

    @Override
    public void happeningAdded(Happening happening) {
        addToHappeningsList(happening);
    }

    /**
     * Attempts to add a happening to the happenings list. If the list changes, it is sorted by proximity
     * @param happening the happening to add
     * @see #happeningsList
     */
    public void addToHappeningsList(Happening happening) {
        // The tray opens only when the add succeeds, nothing is being tracked, and the drawer is
        // neither open nor mid-animation.
        if (happeningsList.add(happening)) {
            SlidingDrawer happeningTray = (SlidingDrawer) getParent();
            if (!tracking && !happeningTray.isOpened() && !happeningTray.isMoving()) {
                happeningTray.setVisibility(View.VISIBLE);
                happeningTray.animateOpen();
            }
        }
    }

    @Override
    public void  happeningRemoved(Happening happening) {
        // A happening that is not listed leaves everything unchanged.
        happeningsList.removeById(happening.getUUID());
    }

    @Override
    public void happeningsCleared() {
        // Clears the list together with its UUID set and thumbnail cache.
        happeningsList.clear();
    }

    @Override
    public void happeningUpdated(Happening happening) {
        // do nothing for now
    }


    // *********** DataManagerCallback methods ***********

    @Override
    public void JobComplete(DataManagerJob job, Object results) {
        // Results are expected to be a List of Happening; another type fails at the loop with a
        // ClassCastException.
        @SuppressWarnings("unchecked")
        List<Happening> events = (List<Happening>) results;

        // The list is rebuilt from scratch, and each result passes the same distance, duplicate
        // and capacity checks as a live addition.
        happeningsList.clear();
        for (Happening e : events) {
            addToHappeningsList(e);
        }
    }

    @Override
    public void JobAbandoned(DataManagerJob job) {
        // currently not used
    }
}
