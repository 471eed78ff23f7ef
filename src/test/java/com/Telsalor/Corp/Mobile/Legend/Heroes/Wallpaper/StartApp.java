/*
 * Starts the app the way a launcher does, by resolving the package's MAIN/LAUNCHER activity,
 * building it with that intent, then printing the text of its first screen. print() walks the
 * decor view depth first and prints every visible TextView that has text.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app as a launcher would, with Robolectric as the device, and prints what its first
 * screen shows. Run it with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(launch, 0);
    // The first matching activity is used; with no match, get(0) throws.
    String name = found.get(0).activityInfo.name;
    launch.setClassName(RuntimeEnvironment.getApplication(), name);
    Activity activity = Robolectric.buildActivity(
        Class.forName(name).asSubclass(Activity.class), launch).setup().get();
    System.out.println("== " + name + " ==");
    print(activity.getWindow().getDecorView());
  }

  private static void print(View view) {
    // A view that is not VISIBLE is skipped together with all of its children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        print(group.getChildAt(i));
      }
    }
  }
}
