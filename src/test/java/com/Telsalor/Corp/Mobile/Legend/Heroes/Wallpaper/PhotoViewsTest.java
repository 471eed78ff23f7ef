/*
 * Checks two view behaviours under Robolectric: that the first gallery page's photo ends up backed
 * by an ARGB_8888 bitmap, and that DetachingRecyclerView lets go of its adapter once removed from
 * its window. The photo test polls the main looper until bitmap() can pull a bitmap out of the
 * ImageView's drawable. Both tests lean on GalleryTest's find, pages and idle helpers.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewsTest {

  @Test
  public void glideLoadsPagePhotoAsArgb8888() throws Exception {
    Gallery184408 a = Robolectric.buildActivity(Gallery184408.class).setup().get();
    ImageView photo = (ImageView) GalleryTest.find(
        GalleryTest.pages(a).get(0).getView(), v -> v instanceof ImageView);
    Bitmap bitmap = null;
    // Glide finishes asynchronously, so each round sleeps 10 ms, runs whatever the main looper has
    // queued and looks again, for about ten seconds at most; if nothing appears, bitmap stays null
    // and the assertion throws NullPointerException.
    for (int i = 0; i < 1000 && bitmap == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      bitmap = bitmap(photo.getDrawable());
    }
    assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
  }

  /**
   * A LayerDrawable's last layer is drawn on top, so recursing into it reaches the newest image;
   * any other drawable type, or null, yields null.
   */
  static Bitmap bitmap(Drawable d) {
    if (d instanceof LayerDrawable) {
      LayerDrawable layers = (LayerDrawable) d;
      return bitmap(layers.getDrawable(layers.getNumberOfLayers() - 1));
    }
    return d instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) d).getBitmap()
        : d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
  }

  @Test
  public void detachingRecyclerViewDropsItsAdapterWhenLeavingTheWindow() {
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    DetachingRecyclerView list = new DetachingRecyclerView(a);
    list.setLayoutManager(new LinearLayoutManager(a));
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
        new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
          @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
            return new RecyclerView.ViewHolder(new TextView(p.getContext())) {};
          }
          @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {}
          @Override public int getItemCount() { return 3; }
        };
    list.setAdapter(adapter);
    FrameLayout host = new FrameLayout(a);
    // Setting the host as content view puts it in the activity's window, so adding the list
    // attaches it.
    a.setContentView(host);
    host.addView(list);
    GalleryTest.idle();
    assertSame(adapter, list.getAdapter());
    // Removing the view detaches it at once, so the adapter check can follow without idling.
    host.removeView(list);
    assertNull(list.getAdapter());
  }
}
