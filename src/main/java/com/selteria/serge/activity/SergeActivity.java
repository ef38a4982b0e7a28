package com.selteria.serge.activity;

import android.app.Activity;

/**
 * The search screen: keyword, voice and picture search over the carousel of engines.
 */
public class SergeActivity extends Activity {

    public static final String PICTURE_DATA_KEY = "pictureData";

    public enum BACKGROUND_IMAGE_MODE { SOLID_COLOR, IMAGE, DEFAULT }
}
