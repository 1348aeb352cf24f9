/*
 * An Activity subclass that adds no members or overrides.
 */
package com.syvato.utilities.yumeAds;

import android.app.Activity;

public class YumeAdActivity extends Activity {
}
