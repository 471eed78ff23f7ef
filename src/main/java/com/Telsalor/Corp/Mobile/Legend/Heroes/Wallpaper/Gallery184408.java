/*
 * Shows a swipeable gallery of photos bundled as app assets, one pager fragment per entry of the
 * photo-file string array, with titles and captions from parallel arrays. A single captionsVisible
 * flag is restored from saved state, flipped by the captions menu item and pushed to live
 * fragments on page events through the adapter's weak reference map. Setting a wallpaper starts at
 * a storage-permission check, then copies the asset into the public Pictures folder, finds or
 * inserts its MediaStore row and offers an ATTACH_DATA chooser, falling back to WallpaperManager.
 * A receiver registered in onCreate and unregistered in onDestroy shows a success toast only while
 * wallpaperPending is set. Sharing sends a content Uri through a chooser when shareEnabled is on.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery184408 extends AndromoActivity implements ViewPager.OnPageChangeListener {
  /**
   * When true, onCreate jumps to the page given by the "index_position" launch extra; these class
   * constants are copied into instance fields further down, and the menus read those fields.
   */
  private static final boolean OPEN_AT_INDEX = false;
  /**
   * Decided once, when the class loads, from DeviceFeatures; both the options menu and the context
   * menu drop their wallpaper entry when this is false.
   */
  private static final boolean ENABLE_WALLPAPER_MENU_ITEM =  !DeviceFeatures.isWallpaperDisabled();
  private static final boolean ENABLE_SHARE_MENU_ITEM = false;
  private static final boolean ENABLE_CAPTIONS_MENU_ITEM = true;
  /**
   * Shared by every instance; isParentReachable only asks it whether the current theme is
   * "material".
   */
  private static AndromoActivity.ThemeHelper sharedHelper = new AndromoActivity.ThemeHelper();
  int pendingPosition = -1;

  /**
   * Both are assigned in onCreate, so applyCaptionStateAt, the menu handlers and the permission
   * callback all rely on onCreate having run.
   */
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;

  /**
   * Caption state for the whole gallery: overwritten from the saved bundle in onCreate and
   * onRestoreInstanceState, negated by the captions menu item and handed to every new fragment in
   * getItem.
   */
  private boolean captionsVisible = ENABLE_CAPTIONS_MENU_ITEM;

  /**
   * Obtained in onCreate before the adapter can create fragments, then passed to each
   * PhotoViewerFragment.newInstance.
   */
  private PhotoCaptionStore photoStateHelper = null;

  private Uri saveImageToPictures(int position, boolean isWallpaper) {

    String asset = getPhotoAssetPath(position);

    File targetFile = null;
    Uri myTargetFileURL = null;

    // first, save a copy in My Photos
    if(asset != ""){
      Uri uri = Uri.parse(asset);
      if(uri != null)
      {
        // The last path segment is the bare file name, so an asset path ending in "sea.png" gives
        // "sea.png" here.
        String fileNm = uri.getLastPathSegment();
        String extension = WallpaperSupport.fileExtension(fileNm);
        String filename = fileNm;
        // Wallpaper copies always use the base name "wallpaper" with the original extension, so
        // repeated sets produce wallpaper.png, wallpaper1.png and so on. Other copies keep the
        // asset's own name, or become image.jpg when no name can be read.
        if(isWallpaper){
          filename = "wallpaper";
          if((fileNm == null) || ("".equals(fileNm))){
            extension = ".jpg";
          }
          else{
            extension = WallpaperSupport.fileExtension(fileNm);
          }
        }
        else{
          if((fileNm == null) || ("".equals(fileNm))){
            filename = "image";
            extension = ".jpg";
          }

        }

        File targetDir = null;

        // Save the image to...
        //  This is the slash-delimited directory path (hierarchy) under the Pictures dir
        String dstDir = "Mobile Legend Heroes Wallpaper";
        // getExternalStoragePublicDirectory only exists from API 8, so older builds assemble the
        // same external-storage Pictures/<dstDir> path by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
              File.separator + dstDir);
        } else {
          targetDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
              + File.separator + dstDir);
        }

        // The mkdirs result is ignored; if the folder can't be made, opening the output file
        // throws an IOException that the catch below handles.
        if (!targetDir.exists()) {
          targetDir.mkdirs();
        }

        String dstPath = targetDir.getAbsolutePath();
        // setup a unique file path
        if (dstPath != null) {
          dstPath = uniqueFileUrl(dstPath, filename, extension);
        }
        if(dstPath != null){
          myTargetFileURL = Uri.parse(dstPath);
          if (myTargetFileURL != null) {
            targetFile = new File(myTargetFileURL.getPath());
          }
        }

        if (targetFile != null) {
          try {
            // AssetManager.openFd only works for assets stored uncompressed in the APK; any other
            // asset throws here, and the error is handled by the catch below.
            AssetFileDescriptor afd = getResources().getAssets().openFd(asset);
            copyAssetToFile(afd, targetFile);

            // The scanner indexes the file asynchronously, so its MediaStore row may not exist yet
            // when setWallpaperAt queries for it, which is why that method can insert the row
            // itself.
            Intent mediaScanIntent =
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, myTargetFileURL);
            sendBroadcast(mediaScanIntent);
          } catch (IOException e) {
            e.printStackTrace();
            // No partial copy is left to be registered, and the user is told.
            targetFile.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }

        }
      }
    }

    return myTargetFileURL;
  }

  private static String uniqueFileUrl(String dstDir, String name, String extension) {

    // pick a filename for the copy
    int seq = 0;
    String seqStr = null;
    String newFileName = name + extension;

    File yetDst = new File(dstDir, newFileName);
    while (yetDst.exists()) {
      seq++;
      seqStr = Integer.toString(seq);
      newFileName = name + seqStr + extension;
      yetDst = new File(dstDir, newFileName);
    }

    return "file://" + dstDir + File.separator + newFileName;
  }

  /**
   * Root asset folder; getPhotoAssetPath and PhotoPagerAdapter.getItem both build ASSETS_DIR + "/"
   * + the fixed subfolder + "/" + file name, so the two must be kept in step.
   */
  private static final String ASSETS_DIR = "Gallery184408";

  private boolean openAtIndex = OPEN_AT_INDEX;
  private boolean wallpaperEnabled = ENABLE_WALLPAPER_MENU_ITEM;
  private boolean shareEnabled = ENABLE_SHARE_MENU_ITEM;
  private boolean captionsEnabled = ENABLE_CAPTIONS_MENU_ITEM;

  private int permissionRequestCode;

  /**
   * Shared entry point for the options-menu and context-menu wallpaper actions. If write-storage
   * permission is already granted, it sets the wallpaper for the current page at once. Otherwise
   * it requests the permission, after an OK/Cancel rationale dialog when Android asks for one. The
   * work then resumes in onRequestPermissionsResult.
   */
  private void ensureStoragePermissionThenSet() {
    // Must match case 2 in onRequestPermissionsResult, or a grant would never lead to setting the
    // wallpaper.
    permissionRequestCode = 2;

    int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The permission is requested only after OK; Cancel dismisses the dialog without a
                // request, so no wallpaper is set.
                ActivityCompat.requestPermissions(Gallery184408.this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
          }
        };

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);

        builder.create().show();
      } else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
      }
    } else {
      setWallpaperAt(pager.getCurrentItem());
    }
  }

  /**
   * The bounds check keeps invalid positions away from the adapter, for example position+1 ==
   * getCount() from onPageScrolled on the last page. instantiateItem returns the existing fragment
   * for the position when there is one, and the override below also refreshes fragmentRefs. The
   * cast holds because getItem only ever builds PhotoViewerFragment instances.
   */
  private void applyCaptionStateAt(int position, boolean enable, boolean animate) {
    if ((position >= 0) && (position < pagerAdapter.getCount())) {
      Fragment fragment = (Fragment) pagerAdapter.instantiateItem(pager, position);
      if (fragment != null) {
        PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
        photoFragment.setCaptionsVisible(enable, animate);
      }
    }
  }

  /**
   * Set just before a direct WallpaperManager.setStream call and cleared on failure or after the
   * toast, so the receiver reports only changes started on that path, not ones made through the
   * chooser.
   */
  private boolean wallpaperPending = false;

  /**
   * An inner class so it can read and clear the activity's wallpaperPending flag whenever
   * ACTION_WALLPAPER_CHANGED arrives.
   */
  private final class WallpaperChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

  /**
   * Streams the asset in 8 KiB chunks until read() returns -1, writing only the bytes actually
   * read so a short last chunk adds no stale buffer data. Errors are printed and rethrown so that
   * saveImageToPictures can delete the target. Closing the buffered output flushes its remaining
   * bytes, so a failure there also surfaces as an IOException.
   */
  private static void copyAssetToFile(AssetFileDescriptor afd, File targetFile) throws IOException {
    InputStream in = null;
    OutputStream out = null;

    try {
      byte[] buffer = new byte[8 * 1024];
      // copy it over
      in = new BufferedInputStream(afd.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(targetFile));
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Returns null unless shareEnabled is set and the position has an asset. Otherwise it wraps an
   * ACTION_SEND intent in a chooser titled share_using. The stream Uri is the FileAssetProvider
   * authority followed by the asset path, and the type is always image/jpeg whatever the file's
   * extension.
   */
  private Intent createShareIntent(int position) {
    Intent shareIntent = null;
    if (shareEnabled) {
      shareIntent = null;

      String asset = "";
      if (shareEnabled) {
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        asset = getPhotoAssetPath(position);
        if (asset != "") {
          Uri shareUri = Uri.parse(
              "content://com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.provider.FileAssetProvider/" + asset);
          shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        } else {
          shareIntent = null;
        }
      }

      if (shareIntent != null) {
        shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
      }
    }
    return shareIntent;
  }

  /**
   * Maps a pager position to an asset path, returning an empty string for positions outside the
   * photo array or blank entries; every caller checks for that empty result before opening the
   * asset.
   */
  private String getPhotoAssetPath(int position) {
    Resources res = this.getResources();
    String asset = "";
    String[] photos = res.getStringArray(R.array.Gallery184408_photo_files);
    if ((position >= 0) && (position < photos.length)) {
      if (!"".equals(photos[position])) {
        asset = ASSETS_DIR + "/gallery_890386_781143_184408" + "/" + photos[position];
      }
    }
    return asset;
  }

  /**
   * On API 9 and above, or when WallpaperSupport reports chooser support, it copies the image to
   * Pictures, resolves it to a MediaStore content Uri and lets the user pick an app through an
   * ATTACH_DATA chooser. If no app can take that intent, it uses WallpaperSupport's fallback
   * chooser or else sets the wallpaper directly. Older devices without chooser support always take
   * the direct WallpaperManager route.
   */
  private void setWallpaperAt(int position) {

    if (wallpaperEnabled) {

      if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
          || WallpaperSupport.isChooserSupported()) {
        if (wallpaperEnabled) {
          String asset = getPhotoAssetPath(position);
          if (asset != "") {
            // First, copy the file to Pictures dir
            Uri uri = saveImageToPictures(position, wallpaperEnabled);

            File file = new File(uri.getPath());
            String absolutePath = file.getAbsolutePath();

            // Ensure the file has been indexed into the media store and then...
            Uri externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String idCol = MediaStore.Images.ImageColumns._ID;
            String fileCol = MediaStore.Images.ImageColumns.DATA;
            // Looks up the row whose DATA column equals the copy's absolute path; a match with id
            // 42 gives EXTERNAL_CONTENT_URI + "/42".
            Cursor cursor = getContentResolver().query(externalContentUri, new String[] {idCol},
                fileCol + "=? ", new String[] {absolutePath}, null);

            Uri insertedDataUri = null;
            if ((cursor != null) && cursor.moveToFirst()) {
              int id = cursor.getInt(cursor.getColumnIndex(idCol));
              insertedDataUri = Uri.withAppendedPath(externalContentUri, String.valueOf(id));
            } else if (file.exists()) {
              // The file has not been added yet, so, add it
              ContentValues values = new ContentValues();
              // Inserts the row when the scanner has not indexed the file yet; after a failed copy
              // the file is gone, insertedDataUri stays null and no chooser is launched.
              values.put(fileCol, absolutePath);
              insertedDataUri = getContentResolver().insert(externalContentUri, values);
            }
            if (cursor != null) {
              cursor.close();
            }
            if (insertedDataUri != null) {
              // ATTACH_DATA with an image type is the system "Set as" action; the read and write
              // grants let whichever app is chosen open the MediaStore Uri.
              Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
              setAsIntent.setDataAndType(insertedDataUri, "image/*");
              String imageMime = "image/*";
              setAsIntent.putExtra("mimeType", imageMime);

              setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              setAsIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

              Intent chooser = Intent.createChooser(setAsIntent,
                  getString(R.string.set_as_chooser_title));
              // NEW_TASK starts the chooser as its own task.
              chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              getActivityTitleForAnalytics();
              try {
                startActivity(chooser);
              } catch (ActivityNotFoundException e) {
                // Reached when no installed activity accepts the ATTACH_DATA chooser intent.
                if (WallpaperSupport.hasFallbackChooser()) {
                  WallpaperSupport.showFallbackChooser(this);
                } else {
                  try {

                    String wallpaperAsset = getPhotoAssetPath(position);

                    // If unable to handle the SET_AS chooser, simply resort to setting it
                    // without asking

                    if (wallpaperAsset != "") {
                      // use the WallpaperManager
                      try {
                        // Raised before setStream so that the ACTION_WALLPAPER_CHANGED broadcast
                        // the change causes finds it set and shows the success toast; the catch
                        // lowers it again.
                        wallpaperPending = true;
                        InputStream ins = getResources().getAssets().open(wallpaperAsset);
                        WallpaperManager wpManager = WallpaperManager.getInstance(this);
                        try {
                          wpManager.setStream(ins);
                        } finally {
                          // Closing in finally releases the asset stream even when setStream
                          // throws.
                          ins.close();
                        }

                        getActivityTitleForAnalytics();

                      } catch (IOException e2) {
                        wallpaperPending = false;
                        Toast
                            .makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                            .show();
                      }
                    }
                  } catch (NullPointerException e2) {

                  }
                }
              }
            }
          }
        }
      } else {
        // This route makes no Pictures copy and no MediaStore entry; it streams the asset straight
        // into WallpaperManager.
        String wallpaperAsset = getPhotoAssetPath(position);

        // use the WallpaperManager
        if (wallpaperAsset != "") {
          try {
            wallpaperPending = true;
            InputStream ins = getResources().getAssets().open(wallpaperAsset);
            WallpaperManager wpManager = WallpaperManager.getInstance(this);
            try {
              wpManager.setStream(ins);
            } finally {
              ins.close();
            }

            getActivityTitleForAnalytics();

          } catch (IOException e2) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery184408_activity_title);

    Resources res = this.getResources();

    // captionsVisible must hold its final value before the adapter is created, because getItem
    // hands it to each new fragment; a restored bundle without the key yields true.
    captionsVisible = savedInstanceState != null ?
        savedInstanceState.getBoolean(CAPTION_STATE, true) : captionsEnabled;

    photoStateHelper = PhotoCaptionStore.getInstance(this);

    // Paired with unregisterReceiver in onDestroy so the receiver lives exactly as long as the
    // activity.
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperReceiver, filter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    pager = (PhotoViewPager) findViewById(R.id.pager);

    // 16dp gap between pages
    pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        16, res.getDisplayMetrics()));

    // The adapter is attached before setCurrentItem below, since the pager needs an item count to
    // move to a page; the 16dp margin above becomes 32 px at density 2.0.
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);

    // A missing extra leaves -1 and no jump; ViewPager clamps out-of-range indexes to its page
    // range, and false skips the scroll animation.
    if (openAtIndex) {
      int pickAt = -1;
      Bundle launchingbundle = getIntent().getExtras();
      if (launchingbundle != null) {
        pickAt = launchingbundle.getInt("index_position", pickAt);
      }

      if (pickAt != -1) {
        pager.setCurrentItem(pickAt, false);
      }
    }

    // onDelayedAdLoad repeats this same call when the ad arrives late.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdBannerLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }

  private static final String CAPTION_STATE = "CaptionState";

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Saving the toggle under CAPTION_STATE keeps the user's caption choice across recreation,
    // such as a rotation.
    if (savedInstanceState != null) {
      savedInstanceState.putBoolean(CAPTION_STATE, captionsVisible);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // onCreate has already read the same key, so this only reasserts that value before the base
      // class restores its own state.
      captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE, true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result = false;
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

    // Inflated items are removed when their feature is off, while the share item is added in code
    // only when sharing is on, shown as a toolbar action with the share icon.
    if (menu != null) {
      if (!captionsEnabled) {
        menu.removeItem(R.id.captions);
      }
      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    MenuItem shareItem = null;
    if (shareEnabled) {
      shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    result = super.onCreateOptionsMenu(menu);
    return result;
  }

  // In case the ad was late, let's set it up
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdBannerLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    Intent iShare = null;
    switch (item.getItemId()) {
      case R.id.captions:
        result = true;
        // Toggles the gallery-wide state; the current page animates, and every other fragment
        // still alive is set without animation so a page built while the toggle happened doesn't
        // keep its old state.
        captionsVisible = !captionsVisible;

        // Update visibility for the current item.
        int currentIndex = pager.getCurrentItem();
        applyCaptionStateAt(currentIndex, captionsVisible, true);

        /* It is possible that the next item was loaded at the same time the caption was enabled.
         * In this case, when scrolling to the next view, its caption will be whatever was persisted
         * when entering the view, which is not adjusted by this context menu call, so, force the
         * state in other entries */

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          Fragment fragment = null;
          // References cleared by destroyItem return null, so fragments the adapter has already
          // destroyed are skipped.
          WeakReference<Fragment> fragRef = pagerAdapter.fragmentRefs.get(i);
          if (fragRef != null) {
            fragment = fragRef.get();
          }
          PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;

          if (i != currentIndex) {
            if (photoFragment != null) {
              photoFragment.setCaptionsVisible(captionsVisible, false);
            }
          }
        }
        break;
      case R.id.set_as_wallpaper:
        result = true;
        // The share case below is reachable only when shareEnabled added the share item in
        // onCreateOptionsMenu.
        ensureStoragePermissionThenSet();
        break;
      case R.id.share:
        result = true;
        iShare = createShareIntent(pager.getCurrentItem());
        startActivity(iShare);
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    menu.setHeaderTitle(R.string.photo_context_menu_title);

    if (wallpaperEnabled) {
      // Entries are told apart by group id only, with 1 for wallpaper and 3 for share, and
      // onContextItemSelected dispatches on that group.
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;
    Intent shareIntent;
    int currentIndex = pager.getCurrentItem();
    if (currentIndex != -1) {
      switch (item.getGroupId()) {
        case 1:
          result = true;
          if (wallpaperEnabled) {
            ensureStoragePermissionThenSet();
          }
          break;
        // Group 2 is consumed without doing anything.
        case 2:
          result = true;
          break;
        case 3:
          result = true;
          if (shareEnabled) {
            shareIntent = createShareIntent(currentIndex);
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        default:
          result = super.onContextItemSelected(item);
          break;
      }
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  @Override
  public final void onPageScrollStateChanged(int position) {

  }

  @Override
  public final void onPageScrolled(int position, float v, int positionOffsetPixels) {
    // During a swipe from page 2 to 3, both pages get the current caption state without animation,
    // so the incoming page already matches before it shows; on the last page the position+1 call
    // is dropped by the bounds check.
    applyCaptionStateAt(position, captionsVisible, false);
    applyCaptionStateAt(position + 1, captionsVisible, false);
  }

  @Override
  public final void onPageSelected(int position) {

    pager.activeView = null;

    // Apply current state if any exists
    applyCaptionStateAt(position, captionsVisible, false);
  }

  /**
   * FragmentStatePagerAdapter destroys off-screen fragments and keeps their saved state.
   * fragmentRefs maps each position to a weak reference to its latest fragment, letting the
   * captions toggle reach live pages without keeping destroyed ones in memory.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    Map<Integer, WeakReference<Fragment>> fragmentRefs = null;

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);

      fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);

      // The entry stays in the map with a cleared reference; instantiateItem replaces it when the
      // page comes back.
      WeakReference<Fragment> fragRef = fragmentRefs.get(position);
      if (fragRef != null) {
        fragRef.clear();
      }
    }

    @Override
    public final int getCount() {
      Resources res = Gallery184408.this.getResources();
      String[] photos = res.getStringArray(R.array.Gallery184408_photo_files);
      return photos.length;
    }

    @Override
    public final Fragment getItem(int position) {
      // Builds the same asset path as getPhotoAssetPath but does not skip blank file entries, and
      // passes the current captionsVisible so a new page starts in the gallery's state.
      Fragment photoViewerFragment = null;
      Resources res = Gallery184408.this.getResources();
      if (res != null) {
        String photos[] = res.getStringArray(R.array.Gallery184408_photo_files);
        String photoTitles[] = res.getStringArray(R.array.Gallery184408_photo_titles);
        String photoDescriptions[] = res.getStringArray(R.array.Gallery184408_photo_captions);

        if ((photos == null) || (photoTitles == null) || (photoDescriptions == null)) {
          photoViewerFragment = null;
        } else {
          photoViewerFragment =
              PhotoViewerFragment.newInstance(ASSETS_DIR + "/gallery_890386_781143_184408" + "/" +
                      photos[position], photoTitles[position], photoDescriptions[position],
                  captionsVisible, photoStateHelper);
        }
      }
      return photoViewerFragment;
    }


    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      // super returns the existing fragment for the position or creates one through getItem;
      // either way the map then points at that instance.
      Object object = super.instantiateItem(container, position);
      if (object != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) object;
        WeakReference<Fragment> fragRef = fragmentRefs.get(position);
        if (fragRef != null) {
          fragRef.clear();
        }
        fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
      }

      return object;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // Code 2 comes from ensureStoragePermissionThenSet. A cancelled request yields empty arrays
    // and a denial leaves the wallpaper unset. On a grant, the wallpaper is set for the page
    // showing when the result arrives.
    switch (requestCode) {
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setWallpaperAt(pager.getCurrentItem());
        }
        return;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


  @Override
  protected String getActivityTitleForAnalytics() {
    // Uses the same string resource as the toolbar title set in onCreate.
    return getString(R.string.Gallery184408_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources res = this.getResources();
    String result[] = res
        .getStringArray(R.array.activity_000_classes);
    return result;
  }

  @Override
  protected boolean isParentReachable() {
    // The parent is reachable only when the shared helper reports the "material" theme.
    boolean result = sharedHelper.isTheme(this, "material");
    return result;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected int getDetailOverridesResId() {
    // Swaps each unpinned detail style for its pinned counterpart; any other style id passes
    // through unchanged.
    int overrideResId = super.getDetailOverridesResId();

    if (overrideResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      overrideResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (overrideResId == R.style.DetailOverrides_UnpinnedNoImage) {
      overrideResId = R.style.DetailOverrides_PinnedNoImage;
    }

    return overrideResId;
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected boolean isToolbarEnabled(){
    return true;
  }

  @Override
  protected void setContentView() {
    // The layout must contain R.id.pager and R.id.contentAdLayout, which onCreate and
    // onDelayedAdLoad look up.
    setContentView(R.layout.photo_main);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {

    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Undoes the registration made in onCreate, so no receiver outlives the activity.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }
}
