package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {

  @Override
  public final void a(final GlideBuilder builder) {
    // ARGB_8888 decodes bitmaps at four bytes per pixel.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }

}
