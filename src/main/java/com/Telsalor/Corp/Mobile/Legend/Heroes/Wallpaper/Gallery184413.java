/*
 * A swipeable photo viewer whose pages come from string-array resources listing asset file names,
 * titles and captions. PhotoPagerAdapter builds a PhotoViewerFragment per page and keeps weak
 * references to the fragments so that the captions toggle can reach pages that are still alive.
 * Setting a wallpaper runs from a menu through setWallpaperWithPermission, which handles the
 * storage permission, to applyWallpaper. applyWallpaper copies the asset into a public Pictures
 * subfolder with exportPhotoToPictures, finds or inserts a MediaStore row and opens a "set as"
 * chooser, or falls back to WallpaperManager. captionsVisible is shared by the menu, the pager
 * callbacks and new fragments, and is kept across recreation under "CaptionState".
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

public class Gallery184413 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper serves every instance; here it is used only to test for the material
     * theme in isParentReachable.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    int pendingIndex = -1;
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;

    /**
     * Set to 2 before any request, and the rationale dialog sends it with its request;
     * onRequestPermissionsResult acts only on code 2.
     */
    private int permissionRequestCode;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" extra instead
     * of the first page.
     */
    private boolean useIndexExtra = false;

    /**
     * Fixed when the activity is constructed; it gates the context menu entry, the options menu
     * item and all of applyWallpaper.
     */
    private boolean canSetWallpaper = !DeviceFeatures.isWallpaperDisabled();
    /**
     * Gates the share entries in both menus and makes createShareIntent return null when false.
     */
    private boolean canShare = false;
    private boolean captionsAvailable = true;

    /**
     * Final, so the exact instance registered in onCreate is the one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
    /**
     * Set just before WallpaperManager.setStream and cleared on failure or by the receiver, so the
     * success toast shows once per wallpaper set from this screen.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Starts from captionsAvailable; onCreate and onRestoreInstanceState replace it with the saved
     * toggle when there is one.
     */
    private boolean captionsVisible = captionsAvailable;

    /**
     * Handed to each new fragment in getItem; it is filled in onCreate before the adapter is
     * attached, so fragments never get the initial null.
     */
    private PhotoCaptionStore captionStore = null;

    private Uri exportPhotoToPictures(int index, boolean setAsWallpaper) {
        String photoAsset = getPhotoPath(index);
        if (photoAsset == "") {
            return null;
        }

        Uri photoUri = Uri.parse(photoAsset);
        if (photoUri == null) {
            return null;
        }

        // The asset's file name is the last segment of its path and serves as the base for the
        // exported name.
        String photoName = photoUri.getLastPathSegment();
        String uniquePrefix = photoName;
        String fileExt = WallpaperSupport.fileExtension(photoName);
        // Wallpaper exports all use the prefix "wallpaper", so repeated sets give wallpaper,
        // wallpaper1 and so on; ".jpg" is forced only when the asset has no name.
        if (setAsWallpaper) {
            uniquePrefix = "wallpaper";
            if ((photoName == null) || "".equals(photoName)) {
                fileExt = ".jpg";
            }
        } else if ((photoName == null) || "".equals(photoName)) {
            uniquePrefix = "image";
            fileExt = ".jpg";
        }

        File expPhotoDir;
        // FROYO and later ask the system for the public Pictures folder; older builds build the
        // same path by hand. Both end in the same app-named subfolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            expPhotoDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), File.separator + "Mobile Legend Heroes Wallpaper");
        }else{
            expPhotoDir = new File(Environment.getExternalStorageDirectory() + File.separator
                    + "Pictures" + File.separator + "Mobile Legend Heroes Wallpaper");
        }
        // The folder is created on the first export; if it can't be made, the copy below fails
        // with an IOException and takes the catch path.
        if (!expPhotoDir.exists()) {
            expPhotoDir.mkdirs();
        }

        String expPhotoFile = expPhotoDir.getAbsolutePath();
        if (expPhotoFile != null){
            expPhotoFile = uniqueFileUrl(expPhotoFile, uniquePrefix, fileExt);
        }

        Uri expPhotoUri = null;
        File expPhotoFileObj = null;
        if (expPhotoFile != null) {
            expPhotoUri = Uri.parse(expPhotoFile);
            if (expPhotoUri != null) {
                expPhotoFileObj = new File(expPhotoUri.getPath());
            }
        }

        if (expPhotoFileObj != null) {
            try {
                // On a copy failure the partial copy is deleted and the user is told; the URI is
                // still returned to the caller.
                copyAssetToFile(getResources().getAssets().openFd(photoAsset),
                        expPhotoFileObj);
                // The scan broadcast lets MediaStore index the new file, so the query in
                // applyWallpaper can later find it by path.
                final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        expPhotoUri);
                sendBroadcast(mediaScanIntent);
            } catch (IOException e) {
                e.printStackTrace();
                expPhotoFileObj.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }

        return expPhotoUri;
    }

    // Appends an increasing number to the name until no file with that name exists.
    private static String uniqueFileUrl(String dirPath, String preNamePart, String extension) {
        String filePart = preNamePart + extension;

        File fileObj = new File(dirPath, filePart);
        for (int nameAppend = 1; fileObj.exists(); nameAppend++) {
            filePart = preNamePart + nameAppend + extension;
            fileObj = new File(dirPath, filePart);
        }
        return "file://" + dirPath + File.separator + filePart;
    }

    /**
     * Runs on every wallpaper-changed broadcast, but shows the toast only when this screen set the
     * wallpaper. Clearing the flag means one set gives one toast.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context c, Intent i) {
            if (wallpaperSetPending) {
                Toast.makeText(c, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * With WRITE_EXTERNAL_STORAGE granted, the current page is applied at once. Otherwise
     * permission is requested, after a rationale dialog when the system asks for one. The answer
     * comes back in onRequestPermissionsResult with code 2, which then calls applyWallpaper.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            applyWallpaper(viewPager.getCurrentItem());
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                // One listener serves both dialog buttons; only the positive button starts the
                // request, and cancel just closes the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery184413.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                        }
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create().show();
            } else {
                // The literal 2 is the same request code that onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
    }

    /**
     * Out-of-range indexes are ignored, which covers position + 1 past the last page during a
     * scroll. instantiateItem returns the adapter's existing fragment for that position or creates
     * one, and either way records it in fragmentCache.
     */
    private void updateFragmentCaption(int fragIndex, boolean captions, boolean animated) {
        if (fragIndex >= 0 && fragIndex < pagerAdapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter
                    .instantiateItem(viewPager, fragIndex);
            if (frag != null) {
                frag.setCaptionsVisible(captions, animated);
            }
        }
    }

    /**
     * Supplies one PhotoViewerFragment per entry in the photo files array. instantiateItem and
     * destroyItem keep fragmentCache, weak references keyed by position, which
     * onOptionsItemSelected walks to update captions on pages that are still alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references let destroyed fragments be collected even while their entry stays in the
         * map.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public final int getCount() {
            // The count is read from resources on each call, so it always matches the files array.
            return getResources().getStringArray(R.array.Gallery184413_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] photoAssets = res.getStringArray(R.array.Gallery184413_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery184413_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery184413_photo_captions);
                // Titles and captions are read at the same position as the file, so both arrays
                // must be at least as long as the files array.
                if ((photoAssets != null) && (photoTitles != null) && (photoCaptions != null)) {
                    // The folder prefix matches the one in getPhotoPath, so pager pages and
                    // exports or shares use the same asset paths.
                    String assetPath = "Gallery184413/gallery_890386_781143_184413/" + photoAssets[position];
                    // Each new fragment starts with the current captionsVisible, so pages created
                    // after a toggle already match it.
                    return PhotoViewerFragment.newInstance(assetPath, photoTitles[position], photoCaptions[position],
                            captionsVisible, captionStore);
                }
            }
            // Null is returned only when resources can't be had or an array is missing.
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                // Any older reference for this position is cleared before the new one replaces it.
                WeakReference<Fragment> cachedRef = fragmentCache.get(position);
                if (cachedRef != null) {
                    cachedRef.clear();
                }
                WeakReference<Fragment> ref = new WeakReference<Fragment>(fragment);
                fragmentCache.put(position, ref);
            }
            return obj;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The reference is cleared but its map entry stays; readers then get null from get()
            // and skip that page.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentCache.get(position);
            if (ref != null) {
                ref.clear();
            }
        }
    }

    /**
     * Copies the asset to the file in 8192-byte chunks. IOExceptions are printed and rethrown so
     * the caller can remove the partial file. Closing the buffered output in finally also flushes
     * its last partial buffer, so the file is complete only once finally has run.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buf = new byte[8192];
            input = new BufferedInputStream(asset.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));
            int readLength;
            while ((readLength = input.read(buf)) != -1) {
                output.write(buf, 0, readLength);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds an image/jpeg ACTION_SEND whose stream is a content URI under the app's file-asset
     * provider authority followed by the asset path, wrapped in a chooser. It returns null when
     * sharing is off or the index has no asset.
     */
    private Intent createShareIntent(int index) {
        if (canShare) {
            Intent intent = null;
            if (canShare) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");

                String photoAsset = getPhotoPath(index);
                if (photoAsset != "")
                {
                    Uri photoUri = Uri.parse("content://com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.provider.FileAssetProvider/" + photoAsset);
                    intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                }
                else
                {
                    intent = null;
                }
            }
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps a page index to its asset path under the gallery folder. It returns "" for a negative
     * or too-large index or an empty entry, and callers test for that value.
     */
    private String getPhotoPath(int index) {
        String[] photoFileNames = getResources().getStringArray(R.array.Gallery184413_photo_files);
        if ((index >= 0) && (index < photoFileNames.length) && !"".equals(photoFileNames[index])) {
            return "Gallery184413/gallery_890386_781143_184413/" + photoFileNames[index];
        }
        return "";
    }

    // Newer devices get a "set as" chooser; older ones set the wallpaper directly from the asset.
    private void applyWallpaper(int index) {
         if (canSetWallpaper) {
             // The chooser path is taken on GINGERBREAD and later, or when WallpaperSupport
             // reports chooser support; other builds set the stream directly.
             if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                     || WallpaperSupport.isChooserSupported()) {
                 if (canSetWallpaper) {
                     String photoAssetPath = getPhotoPath(index);
                     if (photoAssetPath != "") {
                         // canSetWallpaper is true here, so the export is named with the
                         // "wallpaper" prefix.
                         Uri exportedPhotoUri = exportPhotoToPictures(index, canSetWallpaper);
                         File exportedPhotoFile = new File(exportedPhotoUri.getPath());
                         String photoPath = exportedPhotoFile.getAbsolutePath();

                         Uri photoUri = null;
                         // Looks up the MediaStore row whose DATA column equals the exported
                         // file's path, to turn it into a content URI.
                         Cursor cursor = getContentResolver().query(
                                 MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                                         MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                                 new String[]{photoPath}, null);

                         if (cursor != null && cursor.moveToFirst()) {
                             int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                             photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                     String.valueOf(id));
                         } else if (exportedPhotoFile.exists()) {
                             ContentValues values = new ContentValues();
                             values.put(MediaStore.Images.ImageColumns.DATA, photoPath);
                             photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                         }
                         if (cursor != null) {
                             cursor.close();
                         }

                         if (photoUri != null) {
                             Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                             wallpaperIntent.setDataAndType(photoUri,"image/*");
                             wallpaperIntent.putExtra("mimeType","image/*");
                             wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                             final Intent chooserIntent = Intent.createChooser(
                                     wallpaperIntent, getString(R.string.set_as_chooser_title));
                             // NEW_TASK lets the chooser start in its own task.
                             chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                             getActivityTitleForAnalytics();
                             try {
                                 startActivity(chooserIntent);
                             } catch(ActivityNotFoundException e) {
                                 if (WallpaperSupport.hasFallbackChooser()) {
                                     WallpaperSupport.showFallbackChooser(this);
                                 } else {
                                     try {
                                         if (photoAssetPath != "") {
                                             try {
                                                 // The flag must be set before setStream, because the
                                                 // change broadcast it triggers is what shows the
                                                 // success toast.
                                                 wallpaperSetPending = true;

                                                 InputStream photoInputStream = getResources()
                                                         .getAssets().open(photoAssetPath);
                                                 WallpaperManager wm = WallpaperManager.getInstance(this);
                                                 try {
                                                     wm.setStream(photoInputStream);
                                                 } finally {
                                                     photoInputStream.close();
                                                 }

                                                 getActivityTitleForAnalytics();
                                             } catch (IOException e1) {
                                                 wallpaperSetPending = false;
                                                 Toast.makeText(
                                                         this,
                                                         R.string.failed_to_set_wallpaper,
                                                         Toast.LENGTH_LONG).show();
                                             }
                                         }
                                     } catch(NullPointerException npe) {
                                     }
                                 }
                             }
                         }
                     }
                 }
             } else {
                 // This path sets the wallpaper straight from the asset stream with no export or
                 // MediaStore lookup.
                 String photoAssetPath = getPhotoPath(index);
                 if (photoAssetPath != "") {
                     try {
                         wallpaperSetPending = true;

                         InputStream photoInputStream = getResources().getAssets()
                                 .open(photoAssetPath);
                         WallpaperManager wm = WallpaperManager.getInstance(this);
                         try {
                             wm.setStream(photoInputStream);
                         } finally {
                             photoInputStream.close();
                         }

                         getActivityTitleForAnalytics();
                     } catch (IOException e) {
                         wallpaperSetPending = false;
                         Toast.makeText(
                                 this,
                                 R.string.failed_to_set_wallpaper,
                                 Toast.LENGTH_LONG).show();
                     }
                 }
             }
         }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        // Refreshes the captions on both pages that can be visible while scrolling, position and
        // position + 1.
        updateFragmentCaption(position, captionsVisible, false);
        // Index position + 1 can be one past the last page; updateFragmentCaption ignores it.
        updateFragmentCaption(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.activeView = null;
        // Reapplies the current caption setting to the newly selected page without animation.
        updateFragmentCaption(position, captionsVisible, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Maps each unpinned detail style to its pinned counterpart, for example UnpinnedNoImage to
     * PinnedNoImage; any other style passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();

        if (detailOverridesResId ==
                R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else  if (detailOverridesResId ==
                R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only under the material theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery184413_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids 1 and 3 match the entries added in onCreateContextMenu. Group 2 is consumed
        // with no action, and any other group goes to the superclass.
        int position = viewPager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        setWallpaperWithPermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (canShare) {
                        Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery184413_activity_title);

        // A saved toggle wins, with true as the default if the key is missing; a fresh start uses
        // captionsAvailable.
        captionsVisible = ((savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true)
                : captionsAvailable);

        // Must be set before setAdapter, because the pager may create fragments, which read
        // captionStore, as soon as it is attached.
        captionStore = PhotoCaptionStore.getInstance(this);

        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the activity's whole life; onDestroy unregisters the same instance.
        registerReceiver(wallpaperChangeReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager)findViewById(R.id.pager);
        // A 16dp gap between pages, converted to pixels; at density 2.0 that is 32 px.
        viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics
                ()));
        viewPager.setAdapter(pagerAdapter);
        // This listener drives caption refresh on every scroll and selection.
        viewPager.setOnPageChangeListener(this);
        if (useIndexExtra) {
            int index = -1;
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // A missing extra or a -1 value leaves the pager on its first page.
                index = bundle.getInt("index_position", -1);
            }
            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);

        // Loads a banner into the content ad layout; onDelayedAdLoad loads it again into the same
        // layout.
        AdBannerLoader.loadAd(this, ll,
                AdConfig.AdPlacement.CONTENT);
    }

    //region -- onCreateContextMenu -----------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, v, info);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Group ids 1 and 3 are the ones onContextItemSelected switches on.
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
    //endregion

    //region -- onCreateOptionsMenu -----------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The inflated menu loses the captions item when captions are unavailable and the
            // wallpaper item when wallpaper can't be set.
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // The share item is added in code with id R.id.share and pinned as a toolbar action with
        // its icon.
        if (canShare) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }
    //endregion

    //region -- onDelayedAdLoad --------------------------------------------------
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdBannerLoader.loadAd(this, ll,
                AdConfig.AdPlacement.CONTENT);

    }
    //endregion

    //region -- onDestroy --------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
    }
    //endregion

    //region -- onOptionsItemSelected ---------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The captions toggle animates the current page and updates every other page still held in
        // fragmentCache without animation. Pages created later pick up the new value in getItem.
        switch(item.getItemId()) {
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int currentIndex = viewPager.getCurrentItem();
                updateFragmentCaption(currentIndex, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cached = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentCache.get(i);
                    if (ref != null) {
                        cached = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if ((i != currentIndex) && (fragment != null)) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                // Shares the page current at the moment of the tap.
                startActivity(createShareIntent(viewPager.getCurrentItem()));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region -- onPause ----------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Applies the page current when the result arrives, which can differ from the page
                // shown when the request was made; a denial or an empty result does nothing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyWallpaper(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //endregion

    //region -- onRestoreInstanceState--------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the toggle, defaulting to true, before the superclass restores the rest of
            // the state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    ///endregion

    //region -- onResume ---------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }
    //endregion

    //region -- onSaveInstanceState ----------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The same "CaptionState" key is read back in onCreate and onRestoreInstanceState.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }
    //endregion

    //region -- onStart ----------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
    }
    //endregion

    //region -- onStop -----------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
    }
    //endregion
}
