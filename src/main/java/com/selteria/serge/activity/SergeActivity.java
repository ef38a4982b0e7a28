/*
 * Runs the search screen and sends every search to SergeEngine, with this activity as the
 * listener. Keyword search runs on the parked carousel item, voice audio comes from SayItDialog,
 * and pictures or barcodes come back from SeeItActivity through onActivityResult. OnSearchReturn
 * stores the answer in payload and shows it in payloadView, while runOnItem chooses between that
 * payload, the map WebView and an engine's page. The paths share payload, payloadShown and
 * pictureData, and each search path clears payload before it starts a request. onSaveInstanceState
 * and onCreate work as a pair to carry the views, the payload and the active tab across a restart.
 */
package com.selteria.serge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rentatix.rentatix.RentatixIntentFactory;
import com.selteria.serge.library.R;
import com.zenlebex.serge.library.Analytics;
import com.zenlebex.serge.library.CarouselItem;
import com.zenlebex.serge.library.CarouselSurfaceView;
import com.zenlebex.serge.library.Payload;
import com.zenlebex.serge.library.PayloadView;
import com.zenlebex.serge.library.SayItDialog;
import com.zenlebex.serge.library.SearchBarView;
import com.zenlebex.serge.library.SergeEngine;
import com.zenlebex.serge.library.Tab;

/**
 * The search screen: keyword, voice and picture search, the carousel of engines that runs the
 * keyword on the parked engine, and the tab bar of content tabs.
 */
public class SergeActivity extends Activity implements SergeEngine.OnSergeReturnListener {

    /**
     * Intent extra key used twice: to read the photo bytes from SeeItActivity's result and to pass
     * the same bytes on to LogodriveActivity.
     */
    public static final String PICTURE_DATA_KEY = "pictureData";

    /**
     * Only IMAGE is used here, and it travels to SeeItActivity as its name() string rather than as
     * the enum.
     */
    public enum BACKGROUND_IMAGE_MODE { SOLID_COLOR, IMAGE, DEFAULT }

    /**
     * Request codes that tell the two results apart in onActivityResult.
     */
    private static final int REQUEST_SEE_IT = 1;
    private static final int REQUEST_REARRANGE = 2;

    private static final String DEVELOPER_ID = "sapp";
    private static final String API_KEY = "sapp";
    private static final String DEFAULT_CONTENT_URL = "http://content.example/serge/";

    /**
     * Keys for the state this class saves itself; the views write their own keys through their
     * saveStateToBundle methods.
     */
    private static final String BUNDLE_PAYLOAD = "sergeActivityBundlePayload";
    private static final String BUNDLE_PAYLOAD_SHOWN = "sergeActivityBundlePayloadShown";
    private static final String BUNDLE_ACTIVE_TAB = "sergeActivityBundleActiveTab";

    // Built once per process, so item ids (getNextId) stay the same across a restart.
    private static CarouselItem[] carouselItems;

    private SearchBarView searchBar;
    private CarouselSurfaceView carousel;
    private PayloadView payloadView;
    private WebView bingMapsView;
    private Tab[] tabs;
    private Tab activeTab;

    /**
     * The engine's last answer; null from the moment a new search starts until OnSearchReturn
     * stores the next one.
     */
    private Payload payload;
    /**
     * True while payloadView shows payload rather than an engine page; runOnItem clears it when it
     * loads a page so that parking on the Serge item again shows the stored payload without a new
     * request.
     */
    private boolean payloadShown;
    /**
     * Bytes of the picture behind the current search; null for keyword, voice and barcode
     * searches, so only picture searches can lead to the logo offer.
     */
    private byte[] pictureData;
    /**
     * Stays true after the first surfaceChanged, so later size changes do not hand the items to
     * the carousel again.
     */
    private boolean carouselReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.search_screen);

        searchBar = (SearchBarView) findViewById(R.id.searchBar);
        carousel = (CarouselSurfaceView) findViewById(R.id.carouselSurfaceView);
        payloadView = (PayloadView) findViewById(R.id.payloadView);
        bingMapsView = (WebView) findViewById(R.id.bingMapsView);

        searchBar.setLeftButtonBackgroundDrawable(getResources().getDrawable(R.drawable.voicesearch_small));
        searchBar.setRightButtonBackgroundDrawable(getResources().getDrawable(R.drawable.visionsearch_small));
        searchBar.setSearchBarListener(new SearchBarView.SearchBarListener() {
            public void onLeftButtonPress() {
                sayIt();
            }

            public void onRightButtonPress() {
                seeIt();
            }

            // Clearing payload makes runOnItem send a fresh request on the Serge item instead of
            // showing the old answer; with nothing parked, the first array entry is used.
            public void onKeyworkSearch(String keyword) {
                payload = null;
                pictureData = null;
                runOnItem(carousel.getParkedItem() != null ? carousel.getParkedItem() : carouselItems[0]);
            }
        });
        findViewById(R.id.voiceSearchBig).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sayIt();
            }
        });
        findViewById(R.id.imageSearchBig).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                seeIt();
            }
        });
        findViewById(R.id.arBig).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the rentatix screens, passing this app's name and its version from
                // versionName.
                startActivity(RentatixIntentFactory.getRentatixLaunchIntent(SergeActivity.this,
                        getString(R.string.app_name), versionName()));
            }
        });

        // The static array outlives this activity, so a recreated activity reuses the same items
        // and ids.
        if (carouselItems == null) {
            carouselItems = buildCarouselItems(getApplicationContext());
        }
        carousel.setMargin(4);
        carousel.setEnableVibrate(true);
        carousel.setBackgroundColor(Color.LTGRAY);
        carousel.setOnParkListener(new CarouselSurfaceView.OnParkListener() {
            public void onPark(CarouselItem item) {
                runOnItem(item);
            }
        });
        // A long press opens RearrangeCarouselActivity with the included and excluded item lists;
        // the reordered lists come back in the REQUEST_REARRANGE branch of onActivityResult.
        carousel.setOnCarouselLongPressListener(new CarouselSurfaceView.OnCarouselLongPressListener() {
            public void onCarouselLongPress(CarouselSurfaceView.CarouselLongPressEvent event) {
                Bundle bundle = new Bundle();
                CarouselItem.putListOfItemsToBundle(carousel.getIncludedCarouselItems(), bundle,
                        CarouselSurfaceView.BUNDLE_INCLUDED_ITEMS);
                CarouselItem.putListOfItemsToBundle(carousel.getExcludedCarouselItems(), bundle,
                        CarouselSurfaceView.BUNDLE_EXCLUDED_ITEMS);
                Intent intent = new Intent(SergeActivity.this, RearrangeCarouselActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_REARRANGE);
            }
        });
        // The items get their size from the surface, so they are set once it has one; posted,
        // so the carousel's own surfaceChanged has run first.
        carousel.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {}

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                carousel.post(new Runnable() {
                    public void run() {
                        // Set before setCarouselItems, so the check also holds if the items cause
                        // another layout pass.
                        if (!carouselReady) {
                            carouselReady = true;
                            carousel.setCarouselItems(carouselItems);
                            carousel.wakeup(false);
                        }
                    }
                });
            }

            public void surfaceDestroyed(SurfaceHolder holder) {}
        });

        // Must run before the restore below, because showTab reads tabs and activeTab, which
        // buildTabs fills.
        buildTabs();

        if (savedInstanceState != null) {
            searchBar.restoreFromBundle(savedInstanceState);
            payloadView.restoreFromBundle(savedInstanceState);
            carousel.restoreFromBundle(savedInstanceState);
            // The counterpart of getRawString in onSaveInstanceState; with no saved string payload
            // stays null.
            String raw = savedInstanceState.getString(BUNDLE_PAYLOAD);
            if (raw != null) {
                payload = new Payload(raw);
            }
            payloadShown = savedInstanceState.getBoolean(BUNDLE_PAYLOAD_SHOWN);
            // The index saved in onSaveInstanceState; showTab switches away from tabs[0], which
            // buildTabs has just activated.
            showTab(tabs[savedInstanceState.getInt(BUNDLE_ACTIVE_TAB)]);
        }
    }

    /**
     * Each entry calls CarouselItem.getNextId once, so ids follow array order; the first entry is
     * the one onKeyworkSearch falls back to when nothing is parked.
     */
    private static CarouselItem[] buildCarouselItems(Context c) {
        return new CarouselItem[] {
            new CarouselItem(c, R.drawable.carousel_icon_serge, "Serge", "", "", ' ', CarouselItem.getNextId(), true, true, false, false),
            new CarouselItem(c, R.drawable.carousel_icon_google, "Google", "http://www.google.com/search?q=", "", '+', CarouselItem.getNextId(), false, false, true, false),
            new CarouselItem(c, R.drawable.carousel_item_bing, "Bing", "http://www.bing.com/search?q=", "", '+', CarouselItem.getNextId(), false, false, true, false),
            new CarouselItem(c, R.drawable.carousel_icon_bingmaps, "Maps", "http://www.bing.com/maps/?q=", "", '+', CarouselItem.getNextId(), false, false, true, true),
            new CarouselItem(c, R.drawable.carousel_icon_yahoo, "Yahoo", "http://search.yahoo.com/search?p=", "", '+', CarouselItem.getNextId(), false, false, true, false),
            new CarouselItem(c, R.drawable.carousel_icon_images, "Images", "http://www.google.com/search?tbm=isch&q=", "", '+', CarouselItem.getNextId(), false, false, true, false),
            new CarouselItem(c, R.drawable.carousel_icon_videos, "Videos", "http://www.google.com/search?tbm=vid&q=", "", '+', CarouselItem.getNextId(), false, false, true, false),
            new CarouselItem(c, R.drawable.carousel_icon_news, "News", "http://news.google.com/news?q=", "", '+', CarouselItem.getNextId(), false, false, true, false),
            new CarouselItem(c, R.drawable.carousel_icon_youtube, "YouTube", "http://m.youtube.com/results?search_query=", "", '+', CarouselItem.getNextId(), false, false, true, false),
            new CarouselItem(c, R.drawable.carousel_icon_facebook, "Facebook", "http://m.facebook.com/search/?q=", "", '+', CarouselItem.getNextId(), false, false, true, false),
            new CarouselItem(c, R.drawable.carousel_icon_imdb_logo, "IMDb", "http://m.imdb.com/find?q=", "", '+', CarouselItem.getNextId(), false, false, true, false),
            new CarouselItem(c, R.drawable.carousel_icon_iwiki_logo, "Wikipedia", "http://en.m.wikipedia.org/wiki/", "", '_', CarouselItem.getNextId(), false, false, true, false),
        };
    }

    private void buildTabs() {
        // Every content tab appends a file name to this base, so the stored value needs its
        // trailing slash: a base of "x/" gives "x/site.html", while "x" would give "xsite.html".
        String base = getSharedPreferences("SERGE", 0).getString("CONTENT_URL", DEFAULT_CONTENT_URL);
        tabs = new Tab[] {
            newTab(Tab.TAB_TYPE.SERGE, "Search", R.drawable.carousel_icon_serge, null, R.id.sergeTabHolder),
            newTab(Tab.TAB_TYPE.WEBSITE, "Website", R.drawable.carousel_icon_iwiki_logo, base + "site.html", R.id.tab1Holder),
            newTab(Tab.TAB_TYPE.VIDEO, "Video", R.drawable.carousel_icon_videos, base + "video.mp4", R.id.tab2Holder),
            newTab(Tab.TAB_TYPE.IMAGE, "Image", R.drawable.carousel_icon_images, base + "image.png", R.id.tab3Holder),
            newTab(Tab.TAB_TYPE.RSS, "News", R.drawable.carousel_icon_news, base + "feed.rss", R.id.tab4Holder),
        };
        LinearLayout tabButtons = (LinearLayout) findViewById(R.id.tabButtons);
        for (Tab tab : tabs) {
            tab.generateContent(this);
            Tab.TabButton button = tab.generateTabButton(this);
            button.setOnTabButtonClickListener(new Tab.OnTabButtonClickListener() {
                public void onTabButtonClick(Tab.TabButton source) {
                    showTab(source.getTab());
                }
            });
            // Zero width with weight 1 makes the buttons share the row equally; with five tabs
            // each button takes a fifth.
            tabButtons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // showTab dereferences activeTab, so it is set here and is never null afterwards.
        activeTab = tabs[0];
        activeTab.activate();
    }

    private Tab newTab(Tab.TAB_TYPE type, String name, int button, String url, int holder) {
        Tab tab = new Tab();
        tab.setTabType(type);
        tab.setTabName(name);
        tab.setButtonResource(button);
        tab.setTextColor(Color.WHITE);
        tab.setUrl(url);
        tab.setLayout((RelativeLayout) findViewById(holder));
        return tab;
    }

    /**
     * Returning early on the same tab keeps it from being deactivated and then activated again.
     */
    private void showTab(Tab tab) {
        if (tab == activeTab) {
            return;
        }
        activeTab.deactivate();
        activeTab.getLayout().setVisibility(View.GONE);
        activeTab = tab;
        activeTab.getLayout().setVisibility(View.VISIBLE);
        activeTab.activate();
    }

    /** Runs the current keyword on an engine: Serge's own payload, the map, or the engine's page. */
    private void runOnItem(CarouselItem item) {
        // Decides what the current keyword does on the given item. The Serge item shows the stored
        // payload if it is not already on screen, otherwise it requests a search; with no payload
        // and an empty keyword nothing happens.
        String keyword = searchBar.getSearchText();
        if (item.isSerge()) {
            bingMapsView.setVisibility(View.GONE);
            if (payload != null) {
                if (!payloadShown) {
                    payloadView.setPayload(payload);
                    payloadShown = true;
                }
            } else if (keyword.length() > 0) {
                SergeEngine.searchKeyword(keyword, this, latitude(), longitude(), DEVELOPER_ID, this);
            }
        } else if (keyword.length() > 0) {
            // Spaces become the item's replacement character: prefix "p", keyword "red car", '+'
            // and an empty postfix give "pred+car".
            String url = item.getUrlPrefix() + keyword.replace(' ', item.getSpaceReplacement()) + item.getUrlPostfix();
            // Map items load into the separate WebView; other engines load into payloadView, which
            // then no longer shows the payload.
            if (item.isMap()) {
                bingMapsView.setVisibility(View.VISIBLE);
                bingMapsView.loadUrl(url);
            } else {
                bingMapsView.setVisibility(View.GONE);
                payloadView.setUrl(url);
                payloadShown = false;
            }
        }
    }

    /**
     * Callback for every SergeEngine search started here. A missing payload or a "failure" status
     * ends the search: the toast tells an unreachable service ("SERVER IS DOWN" in the raw result)
     * apart from no match, and payloadView is hidden.
     */
    public void OnSearchReturn(SergeEngine.SergeEvent e) {
        Payload p = e.getPayload();
        if (p == null || "failure".equals(p.getmStatus())) {
            Toast.makeText(this, "SERVER IS DOWN".equals(e.getSearchResult()) ? "The search service can't be reached"
                    : "No match found", Toast.LENGTH_SHORT).show();
            payloadView.setVisibility(View.GONE);
            return;
        }
        Analytics.responseFromServer(e.getSearchResult().length(), p.getScore(), p.getQueryTime());
        payload = p;
        // A keyword carried by the payload replaces the bar text, so parking on another engine
        // next runs that keyword.
        if (p.getmKeyword() != null) {
            searchBar.setSearchText(p.getmKeyword());
        }
        bingMapsView.setVisibility(View.GONE);
        payloadView.setPayload(p);
        payloadShown = true;
        CarouselItem parked = carousel.getParkedItem();
        // The carousel is woken only when some engine other than Serge is parked; with Serge or
        // nothing parked it is left as it is.
        if (parked != null && !parked.isSerge()) {
            carousel.wakeup(true);
        }
        // The logo offer needs both a drive id from the server and the picture this search was
        // made from.
        if (p.getmLogodriveId() != null && pictureData != null) {
            offerLogodrive(p.getmLogodriveId(), pictureData);
        }
    }

    /**
     * Asks whether to register the logo; the positive button passes the API key, the drive id and
     * the picture bytes to LogodriveActivity, and the negative button only closes the dialog.
     */
    private void offerLogodrive(final String driveId, final byte[] picture) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.start_earning)
                .setTitle("Unknown logo")
                .setMessage("Register this logo and start earning?")
                .setPositiveButton("Start earning", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SergeActivity.this, LogodriveActivity.class);
                        intent.putExtra("apiKey", API_KEY);
                        intent.putExtra(LogodriveActivity.LOGODRIVE_ID_KEY, driveId);
                        intent.putExtra(PICTURE_DATA_KEY, picture);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("No thanks", null)
                .show();
    }

    /**
     * The dialog reports through its cancel listener. Audio starts a voice search with payload and
     * pictureData cleared, an error message is shown as a toast, and with neither the dialog was
     * just closed and nothing happens.
     */
    private void sayIt() {
        final SayItDialog dialog = new SayItDialog(this, getResources().getDrawable(R.drawable.nuancelogo_dark_288x144));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                byte[] audio = dialog.getResult();
                if (audio != null) {
                    payload = null;
                    pictureData = null;
                    SergeEngine.searchVoice(audio, SergeActivity.this, latitude(), longitude(), DEVELOPER_ID, SergeActivity.this);
                } else if (dialog.getErrorMessage() != null) {
                    Toast.makeText(SergeActivity.this, dialog.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * The camera screen gets its drawables as resource ids and the background mode as a string;
     * the picture or barcode comes back under REQUEST_SEE_IT.
     */
    private void seeIt() {
        Intent intent = new Intent(this, SeeItActivity.class);
        intent.putExtra("cameraBackground", R.drawable.camera_background);
        intent.putExtra("cameraBackgroundMode", BACKGROUND_IMAGE_MODE.IMAGE.name());
        intent.putExtra("cameraShutterButton", R.drawable.shutter);
        intent.putExtra("barcodeButton", R.drawable.barcode);
        intent.putExtra(SeeItActivity.PICTURE_MODE_KEY, SeeItActivity.PICTURE_MODE_SEARCH);
        startActivityForResult(intent, REQUEST_SEE_IT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or rearrange screen, or one that returns no data, leaves the screen
        // as it was.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_SEE_IT) {
            // A barcode becomes the keyword and goes through a keyword search; any other mode is
            // treated as a photo.
            if (data.getIntExtra(SeeItActivity.RETURN_DATA_MODE_KEY, 0) == SeeItActivity.RETURN_DATA_MODE_BARCODE) {
                searchBar.setSearchText(data.getStringExtra(SeeItActivity.BARCODE_DATA_KEY));
                payload = null;
                pictureData = null;
                SergeEngine.searchKeyword(searchBar.getSearchText(), this, latitude(), longitude(), DEVELOPER_ID, this);
            } else {
                Analytics.doneProcessingImage();
                payload = null;
                // Kept after the search starts so that OnSearchReturn can offer the logo
                // registration with the same bytes.
                pictureData = data.getByteArrayExtra(PICTURE_DATA_KEY);
                SergeEngine.searchPicture(pictureData, this, latitude(), longitude(), DEVELOPER_ID, this);
            }
        } else if (requestCode == REQUEST_REARRANGE) {
            Bundle b = data.getExtras();
            // Stores the order chosen on the rearrange screen, then wakes the carousel so the new
            // order shows.
            carousel.saveCarouselItemOrder(
                    CarouselItem.getListOfItemsFromBundle(this, b, CarouselSurfaceView.BUNDLE_INCLUDED_ITEMS),
                    CarouselItem.getListOfItemsFromBundle(this, b, CarouselSurfaceView.BUNDLE_EXCLUDED_ITEMS), this);
            carousel.wakeup(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The active tab is saved as its index, found by identity; activeTab is always one of the
        // array's elements, so the loop finds a match.
        super.onSaveInstanceState(outState);
        searchBar.saveStateToBundle(outState);
        payloadView.savePayloadToBundle(outState);
        carousel.saveStateToBundle(outState);
        if (payload != null) {
            outState.putString(BUNDLE_PAYLOAD, payload.getRawString());
        }
        outState.putBoolean(BUNDLE_PAYLOAD_SHOWN, payloadShown);
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == activeTab) {
                outState.putInt(BUNDLE_ACTIVE_TAB, i);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the active tab first, then to payloadView only while the first tab is
        // shown, and finally to the default, which closes the activity.
        if (activeTab.tryBackNavigation()) {
            return;
        }
        if (activeTab == tabs[0] && payloadView.tryBackNavigation()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Each search passed this activity as its listener, so the last request is cancelled
        // before the activity goes away.
        SergeEngine.cancelLastRequest();
        super.onDestroy();
    }

    /**
     * Prefers the last GPS fix and falls back to the network provider; the result is null when
     * neither has a fix.
     */
    private Location location() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return fix != null ? fix : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * latitude and longitude each query the providers separately, and both return "" when there is
     * no fix.
     */
    private String latitude() {
        Location fix = location();
        return fix == null ? "" : String.valueOf(fix.getLatitude());
    }

    private String longitude() {
        Location fix = location();
        return fix == null ? "" : String.valueOf(fix.getLongitude());
    }

    /**
     * Falls back to "1.0.0" only if the package manager cannot find this app's own package.
     */
    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0";
        }
    }
}
