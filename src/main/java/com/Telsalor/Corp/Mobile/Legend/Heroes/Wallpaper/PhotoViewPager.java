/*
 * Adds to ViewPager only a package-private activeView field, which the gallery screens read and
 * reset. Both constructors pass straight through, so the pager can be built in code or inflated
 * from XML.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class PhotoViewPager extends ViewPager {
    // The page view in use; the galleries clear it when another page is selected.
    View activeView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
