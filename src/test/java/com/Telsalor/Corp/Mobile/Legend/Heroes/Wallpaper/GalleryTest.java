/*
 * Parameterized Robolectric tests that run once per gallery id. Each run opens the activity named
 * "Gallery" plus the id and checks paging, the captions toggle across recreation, and up
 * navigation. It also checks the set-wallpaper flow, covering the permission request, the copy to
 * Pictures, the chooser, the system-picker fallback and the failure toast. Helpers walk the view
 * tree to find views and collect the live PhotoViewerFragment pages with the visible one first.
 * idle() moves the main looper forward after each step that posts work. The set-wallpaper tests
 * register the MediaStore provider under "media" before acting, so the copied photo gets a content
 * URI.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The six galleries and the home screen, through the real activities. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryTest {
  static final String PKG = GalleryTest.class.getPackage().getName();
  static final String PERM = Manifest.permission.WRITE_EXTERNAL_STORAGE;

  @ParameterizedRobolectricTestRunner.Parameters(name = "Gallery{0}")
  public static List<Object[]> galleries() {
    List<Object[]> ids = new ArrayList<>();
    // Ids 184408 to 184413 inclusive give six runs, and each id becomes part of a class and
    // resource name such as "Gallery184408".
    for (int i = 184408; i <= 184413; i++) {
      ids.add(new Object[] {String.valueOf(i)});
    }
    return ids;
  }

  private final String id;
  /**
   * Kept so that array() and recreate() act on the activity that is current at the time.
   */
  private ActivityController<FragmentActivity> controller;

  public GalleryTest(String id) {
    this.id = id;
  }

  /** The device's media store (as Android does for apps that target 28): keeps _data, finds it. */
  public static class MediaStore extends ContentProvider {
    final List<String> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

    @Override public Uri insert(Uri uri, ContentValues values) {
      rows.add(values.getAsString("_data"));
      return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
      // Only the first row with that path is returned, and an unknown path gives an empty cursor.
      if (rows.contains(args[0])) {
        cursor.addRow(new Object[] {rows.indexOf(args[0]) + 1});
      }
      return cursor;
    }
  }

  // ---- shared helpers ----

  static void idle() {
    // Advances the main looper's clock by 3 s, running every task due within that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
  }

  @SuppressWarnings("unchecked")
  FragmentActivity open() throws Exception {
    controller = Robolectric.buildActivity(
        (Class<FragmentActivity>) Class.forName(PKG + ".Gallery" + id)).setup();
    idle();
    return controller.get();
  }

  String[] array(String suffix) {
    Resources res = controller.get().getResources();
    // Looks arrays up by name, for example "Gallery184408_photo_titles".
    return res.getStringArray(res.getIdentifier("Gallery" + id + suffix, "array", PKG));
  }

  /** The live photo pages; the current one first. */
  static List<PhotoViewerFragment> pages(FragmentActivity a) {
    List<PhotoViewerFragment> pages = new ArrayList<>();
    for (Fragment f : a.getSupportFragmentManager().getFragments()) {
      if (f instanceof PhotoViewerFragment && f.getView() != null) {
        // The page with the user-visible hint is put at index 0 and the others are appended, so
        // index 0 is the current page.
        pages.add(f.getUserVisibleHint() ? 0 : pages.size(), (PhotoViewerFragment) f);
      }
    }
    return pages;
  }

  /**
   * Searches depth-first and returns the first match, or null if none matches.
   */
  static View find(View v, Predicate<View> p) {
    if (p.test(v)) {
      return v;
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View found = find(((ViewGroup) v).getChildAt(i), p);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  static View text(View root, String text) {
    return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
  }

  static boolean shown(View v) {
    return v != null && v.isShown();
  }

  static boolean captionShown(PhotoViewerFragment page) {
    return shown(page.getView().findViewById(R.id.photo_caption));
  }

  static void showPage(FragmentActivity a, int position) {
    ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(position);
    idle();
  }

  // ---- jobs ----

  @Test
  public void homeOpensTappedGallery() throws Exception {
    Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The home screen's entry is found by the gallery's title string, looked up by resource name.
    String title = home.getString(home.getResources().getIdentifier(
        "Gallery" + id + "_activity_title", "string", PKG));
    View entry = text(home.getWindow().getDecorView(), title);
    assertTrue(title, shown(entry));
    // Assumes the entry's parent is the list itself, so the click goes through performItemClick as
    // a tap would.
    ListView list = (ListView) entry.getParent();
    list.performItemClick(entry, list.getPositionForView(entry), 0);
    assertEquals(PKG + ".Gallery" + id,
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void showsFirstPhotoAndPagesToNext() throws Exception {
    FragmentActivity a = open();
    String[] titles = array("_photo_titles");
    String[] captions = array("_photo_captions");
    View page = pages(a).get(0).getView();
    assertTrue(shown(text(page, titles[0])) && shown(text(page, captions[0])));
    showPage(a, 1);
    page = pages(a).get(0).getView();
    assertTrue(shown(text(page, titles[1])) && shown(text(page, captions[1])));
  }

  @Test
  public void captionsItemTogglesLivePagesAndSurvivesRecreation() throws Exception {
    FragmentActivity a = open();
    // At the start two pages are live: the current one and its neighbour.
    assertEquals(2, pages(a).size());
    assertTrue(captionShown(pages(a).get(0)) && captionShown(pages(a).get(1)));
    shadowOf(a).clickMenuItem(R.id.captions);
    idle();
    for (PhotoViewerFragment page : pages(a)) {
      assertFalse(captionShown(page));
    }
    // After recreation the hidden state must still hold. On page 1 three pages are live (0, 1 and
    // 2), and all must stay hidden.
    controller.recreate();
    idle();
    a = controller.get();
    showPage(a, 1);
    assertEquals(3, pages(a).size());
    for (PhotoViewerFragment page : pages(a)) {
      assertFalse(captionShown(page));
    }
    shadowOf(a).clickMenuItem(R.id.captions);
    idle();
    for (PhotoViewerFragment page : pages(a)) {
      assertTrue(captionShown(page));
    }
  }

  @Test
  public void upReturnsHome() throws Exception {
    FragmentActivity a = open();
    ActionBar bar = ((AppCompatActivity) a).getSupportActionBar();
    // The action bar shows the up arrow, and pressing it starts MainActivity and finishes the
    // gallery.
    assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    shadowOf(a).clickMenuItem(android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    assertTrue(a.isFinishing());
  }

  @Test
  public void setWallpaperAsksForStoragePermission() throws Exception {
    FragmentActivity a = open();
    shadowOf(a).clickMenuItem(R.id.set_as_wallpaper);
    ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    // Request code 2 is expected both here and in the results below. On the first ask no rationale
    // dialog appears.
    assertEquals(2, asked.requestCode);
    assertArrayEquals(new String[] {PERM}, asked.requestedPermissions);
    assertNull(ShadowDialog.getLatestDialog());

    shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, true);
    shadowOf(a).clickMenuItem(R.id.set_as_wallpaper);
    // With the rationale flag set, a dialog comes first, and no new request is made until its
    // positive button is pressed.
    AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(shown(text(rationale.getWindow().getDecorView(),
        a.getString(R.string.file_save_permission_request))));
    assertSame(asked, shadowOf(a).getLastRequestedPermission());
    rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
    assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);

    // A denial sets nothing; the grant finishes the set.
    Robolectric.setupContentProvider(MediaStore.class, "media");
    // Clearing the queue means the null check sees only what the denied result started.
    shadowOf(a).clearNextStartedActivities();
    a.onRequestPermissionsResult(2, new String[] {PERM}, new int[] {PackageManager.PERMISSION_DENIED});
    assertNull(shadowOf(a).getNextStartedActivity());
    shadowOf(a.getApplication()).grantPermissions(PERM);
    a.onRequestPermissionsResult(2, new String[] {PERM}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test
  public void setWallpaperCopiesPhotoAndStartsChooserFromMenuAndLongPress() throws Exception {
    MediaStore media = Robolectric.setupContentProvider(MediaStore.class, "media");
    FragmentActivity a = open();
    shadowOf(a.getApplication()).grantPermissions(PERM);
    // Pre-registering the copy's path as row 1 means the first set must find it and reuse that
    // row.
    media.rows.add(copy("wallpaper.jpg").getAbsolutePath()); // already indexed: its row is reused
    shadowOf(a).clickMenuItem(R.id.set_as_wallpaper);
    assertChooser(a, media, "wallpaper.jpg", 1);

    View photo = find(pages(a).get(0).getView(), View::isLongClickable);
    photo.performLongClick();
    // The long-press menu is a framework AlertDialog, unlike the rationale dialog, which is the
    // support-library one.
    android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(a.getString(R.string.photo_context_menu_wallpaper),
        menu.getListView().getAdapter().getItem(0).toString());
    menu.getListView().performItemClick(null, 0, 0);
    idle();
    // The second copy is written as wallpaper1.jpg and indexed as a new row 2, so the provider
    // ends with two rows.
    assertChooser(a, media, "wallpaper1.jpg", 2);
    assertEquals(2, media.rows.size());
  }

  static File copy(String name) {
    // The copies go in the app's own folder under the shared Pictures directory.
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        "Mobile Legend Heroes Wallpaper/" + name);
  }

  @Test
  public void setWallpaperOpensSystemPickerWhenNoAppTakesChooser() throws Exception {
    Robolectric.setupContentProvider(MediaStore.class, "media");
    FragmentActivity a = open();
    shadowOf(a.getApplication()).grantPermissions(PERM);
    // With activity checking on, only the ACTION_SET_WALLPAPER picker registered below resolves,
    // so the started intent shows that the code turned to the system picker.
    shadowOf(a.getApplication()).checkActivities(true);
    Intent picker = new Intent(Intent.ACTION_SET_WALLPAPER);
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "android";
    info.activityInfo.name = "Picker";
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(picker, info);
    shadowOf(a).clickMenuItem(R.id.set_as_wallpaper);
    assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test
  public void setWallpaperOfPhotoNamedWithoutDotFailsWithToast() throws Exception {
    Robolectric.setupContentProvider(MediaStore.class, "media");
    FragmentActivity a = open();
    shadowOf(a.getApplication()).grantPermissions(PERM);
    // The gallery's photo list now names "photo1": no dot, and no such asset.
    Resources res = a.getResources();
    int files = res.getIdentifier("Gallery" + id + "_photo_files", "array", PKG);
    // Swaps the activity's Resources field for a subclass that changes only the photo-files array
    // and passes every other lookup on.
    Field field = ContextThemeWrapper.class.getDeclaredField("mResources");
    field.setAccessible(true);
    field.set(a, new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
      @Override public String[] getStringArray(int arrayId) {
        return arrayId == files ? new String[] {"photo1", "photo2", "photo3"} : super.getStringArray(arrayId);
      }
    });
    shadowOf(a).clickMenuItem(R.id.set_as_wallpaper);
    assertEquals(a.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(a).getNextStartedActivity());
    // The failure leaves no copy behind.
    assertFalse(copy("wallpaper.jpg").exists());
  }

  void assertChooser(FragmentActivity a, MediaStore media, String name, int row) throws Exception {
    File copy = copy(name);
    // The asset path is "Gallery<id>/gallery_890386_781143_<id>/" plus the gallery's first photo
    // file.
    String asset = "Gallery" + id + "/gallery_890386_781143_" + id + "/" + array("_photo_files")[0];
    try (InputStream in = a.getAssets().open(asset)) {
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
    }
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
    assertEquals(Uri.parse("content://media/external/images/media/" + row), setAs.getData());
    assertEquals(copy.getAbsolutePath(), media.rows.get(row - 1));
  }
}
