/*
 * Glide module that makes image decoding prefer ARGB_8888 bitmaps and registers no extra
 * components.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

  @Override
  public final void applyOptions(Context context, final GlideBuilder builder) {
    // ARGB_8888 keeps full colour and alpha at four bytes per pixel.
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public void registerComponents(Context context, Glide glide) {
  }

}
