/*
 * Registers Robolectric shadows for TabHost and TabHost.TabSpec. Neither declares any method of
 * its own, so only the shadow behaviour that RealTabHost inherits from ShadowViewGroup applies.
 */
package com.syvato;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host: Robolectric's own TabHost and TabSpec shadows keep tabs in lists of their own and give no
 * current tab view, which no device does. These shadows replace them and implement nothing, so
 * TabHost runs as on a device (robolectric.properties names them).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
