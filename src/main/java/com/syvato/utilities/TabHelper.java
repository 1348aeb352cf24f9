/*
 * Builds tab indicators for a TabHost from the tabs_item layout and restyles them when the
 * selection changes. The constructor calls setup(), which must come before any tab is added. The
 * three setupTab overloads differ in the indicator: title with secondary text, a single image, or
 * an image whose drawable switches between unselected and selected pictures.
 * changeSelectedTabStyle must be called after each tab change, since it resets every tab to the
 * unselected look and then highlights the current one.
 */
package com.syvato.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvato.R;

public class TabHelper {

    private final TabHost mTabHost;

    public TabHelper(TabHost tHost) {
        mTabHost = tHost;
        // setup() must run before addTab when the TabHost is not managed by a TabActivity.
        mTabHost.setup();
    }

    /**
     * title doubles as the tab's tag; id is the view shown as the tab's content.
     */
    public void setupTab(String title, String addTitle, int id) {
        View tabview = createTabView(mTabHost.getContext(), title, addTitle, 0);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(title).setIndicator(
                tabview).setContent(id);
        mTabHost.addTab(tabSpec);
    }

    public void setupTab(String tag, int viewId, int imgs) {
        // Empty texts keep the layout's text views but show nothing.
        View tabview = createTabView(mTabHost.getContext(), "", "", imgs);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(
                tabview).setContent(viewId);
        mTabHost.addTab(tabSpec);
    }

    public void setupTab(String tag, int viewId, int imgsDefault, int imgsSelected) {
        View tabview = createTabView(mTabHost.getContext(), imgsDefault, imgsSelected);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(
                tabview).setContent(viewId);
        mTabHost.addTab(tabSpec);
    }

    public void clearAllTabs() {
        mTabHost.clearAllTabs();
    }

    /**
     * imgs 0 means no image: the ImageView keeps the visibility the layout gives it.
     */
    private static View createTabView(final Context context, final String text,
                                      String addText, int imgs) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_item, null);
        TextView titleView = (TextView) view.findViewById(R.id.tabsText);
        titleView.setText(text);

        TextView addView = (TextView) view.findViewById(R.id.tabsAddText);
        // Size 14 in scaled pixels, the unit setTextSize(float) uses by default.
        addView.setTextSize(14);
        addView.setText(addText);

        ImageView img = (ImageView) view.findViewById(R.id.tabImg);
        if (imgs != 0) {
            img.setImageResource(imgs);
            img.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Hides both text views so only the image shows.
     */
    private static View createTabView(final Context context, int imgsDefault, int imgsSelected) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_item, null);
        view.findViewById(R.id.tabsText).setVisibility(View.GONE);
        view.findViewById(R.id.tabsAddText).setVisibility(View.GONE);
        ImageView img = (ImageView) view.findViewById(R.id.tabImg);
        StateListDrawable drw = new StateListDrawable();
        // A negative attribute matches when the state is absent, so this entry applies whenever
        // the tab is not selected.
        drw.addState(new int[]{-android.R.attr.state_selected}, context.getResources().getDrawable(imgsDefault));
        drw.addState(new int[]{android.R.attr.state_selected}, context.getResources().getDrawable(imgsSelected));
        img.setImageDrawable(drw);
        img.setVisibility(View.VISIBLE);
        // Starts unselected; changeSelectedTabStyle switches it once this tab is current.
        img.getDrawable().setState(new int[]{-android.R.attr.state_selected});
        return view;
    }

    public void changeSelectedTabStyle(Context context) {
        int blue = context.getResources().getColor(R.color.blue);
        int liteBlack = context.getResources().getColor(R.color.lite_black);
        int transparent = context.getResources().getColor(android.R.color.transparent);
        // Every tab is reset first and the current one restyled afterwards, so only the current
        // tab keeps the selected look.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            View tab = mTabHost.getTabWidget().getChildAt(i);
            ((TextView) tab.findViewById(R.id.tabsText)).setTextColor(blue);
            ((TextView) tab.findViewById(R.id.tabsAddText)).setTextColor(liteBlack);
            tab.findViewById(R.id.tabsLayout).setBackgroundColor(transparent);
            Drawable drw = ((ImageView) tab.findViewById(R.id.tabImg)).getDrawable();
            // Only stateful drawables, such as the StateListDrawable built above, get the state;
            // plain images are left as they are.
            if (drw != null && drw.isStateful()) {
                drw.setState(new int[]{-android.R.attr.state_selected});
            }
        }

        // The current tab's secondary text turns blue instead of the lighter black the others use.
        View currentTab = mTabHost.getCurrentTabView();
        ((TextView) currentTab.findViewById(R.id.tabsText)).setTextColor(blue);
        ((TextView) currentTab.findViewById(R.id.tabsAddText)).setTextColor(blue);
        // The current tab gets the tab_bg drawable while the others get a transparent color.
        currentTab.findViewById(R.id.tabsLayout).setBackgroundResource(R.drawable.tab_bg);
        Drawable drw = ((ImageView) currentTab.findViewById(R.id.tabImg)).getDrawable();
        if (drw != null && drw.isStateful()) {
            drw.setState(new int[]{android.R.attr.state_selected});
        }

    }

}
