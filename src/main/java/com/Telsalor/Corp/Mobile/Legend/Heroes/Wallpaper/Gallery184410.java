/*
 * Shows a swipeable gallery of photos bundled as app assets, one page per entry in a string-array
 * resource, and lets the user toggle captions, share a photo or set it as wallpaper. The pager
 * adapter builds each page's fragment from three parallel resource arrays (files, titles,
 * captions) and keeps weak references to live fragments by position, so caption toggles can reach
 * pages that already exist. The captionsVisible flag is the shared state: it is restored from
 * saved state, passed into each newly built fragment, and pushed to existing fragments on scrolls,
 * page selection and menu toggles. Setting a wallpaper first ensures storage write permission. It
 * then either streams the asset straight to WallpaperManager or copies it into the public Pictures
 * folder, finds or inserts its MediaStore row and offers an ACTION_ATTACH_DATA chooser. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, confirms a direct set
 * with a toast.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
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

/**
 * The activity is its own page change listener, so the caption state can be reapplied to pages as
 * they scroll into view.
 */
public class Gallery184410 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by all instances and used only by isParentReachable to test the current theme.
     */
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

    PhotoPagerAdapter pagerAdapter;
    int pendingIndex = -1;
    PhotoViewPager pager;
    /**
     * Set to 2 in ensureStoragePermission and compared against the literal 2 in
     * onRequestPermissionsResult, so the two values must stay equal.
     */
    private int storagePermissionRequestCode;

    /**
     * When true, onCreate jumps to the page named by the index_position intent extra; with false
     * the pager opens on its first page.
     */
    private boolean openAtIndex = false;
    /**
     * Computed once per instance from the device features. It gates the options menu item, the
     * context menu entry and setAsWallpaper itself.
     */
    private boolean wallpaperEnabled = !com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.DeviceFeatures.isWallpaperDisabled();
    /**
     * With false, the share options item and the share context entry are never added, and
     * createShareIntent returns null.
     */
    private boolean shareEnabled = false;
    /**
     * When false, the captions toggle is removed from the options menu; it also gives the caption
     * visibility for a fresh start.
     */
    private boolean captionsEnabled = true;

    /**
     * Created together with the activity and final, so the same instance registered in onCreate is
     * the one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set true just before a direct WallpaperManager call, so the wallpaper-changed broadcast that
     * follows produces a toast; broadcasts arriving while it is false are ignored.
     */
    private boolean wallpaperSetPending = false;

    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery184410.this.wallpaperSetPending) {
                /**
                 * Alert the user that their wallpaper has been set.
                 */
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                // Cleared after one toast, so later wallpaper changes made elsewhere stay silent.
                Gallery184410.this.wallpaperSetPending = false;
            }
        }
    }

    /**
     * Holds the initial value only until onCreate, which overrides it from saved state when there
     * is any.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Obtained in onCreate before the adapter is created, because getItem hands it to every new
     * fragment and would pass null otherwise.
     */
    private PhotoCaptionStore viewerHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery184410_activity_title);

        if (savedInstanceState != null) {
            // Defaults to true when the key is absent from the bundle.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }
        viewerHelper = PhotoCaptionStore.getInstance(this);
        final IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before the pager exists; the matching unregister is in onDestroy, so these
        // calls must stay paired.
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the current display; at a density of 2.0 the gap between
        // pages is 32 pixels.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                this.getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);

        // Scroll and selection events come back to this activity, which reapplies captionsVisible
        // to the affected pages.
        pager.setOnPageChangeListener(this);

        if (openAtIndex) {
            // Check whether we need to open the pager at a specific photo
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                // -1 is the sentinel for a missing extra, so the pager is only moved when an index
                // was actually passed.
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                // false jumps straight to the page without a scroll animation.
                pager.setCurrentItem(index, false);
            }
        }

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into the contentAdLayout container of the photo_main layout.
        AdBannerLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        if (savedInstanceState != null) {
            // Reads the same key and default as onCreate, so both restore paths agree on the
            // value.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        // The layout must provide the pager and contentAdLayout ids that onCreate looks up and
        // casts.
        setContentView(R.layout.photo_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate; unregistering a receiver that was never
        // registered throws, so both calls depend on each other.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Inflating first is what lets removeItem below drop the entries whose features are
        // disabled.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // Delete the captions and wallpaper options if they are disabled
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code with the R.id.share id, so onOptionsItemSelected
            // routes it like an inflated item.
            final MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.set_as_wallpaper:
                // Does not set the wallpaper here; when permission is still missing the work
                // continues in onRequestPermissionsResult.
                ensureStoragePermission();
                return true;

            case R.id.share:
                // This item is only added while shareEnabled is true; it shares the page currently
                // on screen.
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;

            case R.id.captions:
                // The flag is flipped before any fragment is updated, so every page receives the
                // same new value and pages built later pick it up in getItem.
                captionsVisible = !captionsVisible;

                final int selectedFragmentPosition = pager.getCurrentItem();
                // Only the visible page animates its caption change; the others below switch
                // without animation.
                updatePhotoFragment(selectedFragmentPosition, captionsVisible, true);

                /*
                 * Update captions for all non-selected fragments.
                 */
                for (int pos = 0; pos < pagerAdapter.getCount(); pos++) {
                    Fragment fragment = null;
                    // Positions whose fragment was destroyed or collected have a cleared or
                    // missing reference and are skipped; they get the current flag from getItem
                    // when rebuilt.
                    final WeakReference<Fragment> fragmentRef = pagerAdapter.fragments.get(pos);
                    if (fragmentRef != null) {
                        fragment = fragmentRef.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (pos != selectedFragmentPosition && photoFragment != null) {
                        photoFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save the state of captions
        if (savedInstanceState != null) {
            // The key must match the one read in onCreate and onRestoreInstanceState.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    /**
     * Ensure that we have permission to write to the external storage directory before
     * setting the wallpaper, requesting it if necessary.
     */
    private void ensureStoragePermission() {
        storagePermissionRequestCode = 2;
        // With permission already granted, the current page is set as wallpaper at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog is shown when the user has refused before; OK repeats the
            // request and Cancel drops the wallpaper action entirely.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener simpleDialogClickListener =
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery184410.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        storagePermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.file_save_permission_request))
                        .setPositiveButton(
                                android.R.string.ok,
                                simpleDialogClickListener)
                        .setNegativeButton(android.R.string.cancel,
                                simpleDialogClickListener).create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storagePermissionRequestCode);
            }
        } else {
            final int currentItemIndex = pager.getCurrentItem();
            setAsWallpaper(currentItemIndex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty grantResults array, as from an interrupted request, is treated like a refusal,
        // and a refusal does nothing further.
        if (requestCode == 2) {
            // Once the storage permission has been granted, set the current photo as wallpaper.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final int currentItemIndex = pager.getCurrentItem();
                // Uses whichever page is current when the result arrives.
                setAsWallpaper(currentItemIndex);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setAsWallpaper(int itemIndex) {
        if (wallpaperEnabled) {
            String assetPath;
            // The direct WallpaperManager path is used only below SDK 9 when WallpaperSupport is
            // unsupported. Every other case copies the photo to Pictures and hands it to an
            // ACTION_ATTACH_DATA chooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isChooserSupported()) {
                // An empty path means the index is out of range or its array entry is blank, and
                // the wallpaper step is skipped.
                assetPath = getPhotoAssetPath(itemIndex);
                if (assetPath != "") {
                    try {
                        // Set before setStream, because the wallpaper-changed broadcast it
                        // triggers is what shows the success toast.
                        wallpaperSetPending = true;
                        final InputStream inputStream = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            // Closing in finally releases the asset stream even when setStream
                            // throws.
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (final IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperEnabled) {
                assetPath = getPhotoAssetPath(itemIndex);
                if (assetPath != "") {
                    final Uri photoUri = saveToPictures(itemIndex, wallpaperEnabled);
                    Uri wallpaperUri = null;
                    File wallpaperFile = new File(photoUri.getPath());
                    String filePath = wallpaperFile.getAbsolutePath();
                    // Looks up the MediaStore row whose DATA column equals the copied file's
                    // absolute path.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[]{filePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int imageIndex = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        // With the image id 42 this gives the EXTERNAL_CONTENT_URI followed by
                        // /42.
                        wallpaperUri = Uri.withAppendedPath(baseUri, String.valueOf(imageIndex));
                    } else if (wallpaperFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        wallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Without a content Uri from either branch, no chooser is shown.
                    if (wallpaperUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(wallpaperUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The chosen app receives read and write access to the content Uri through
                        // these flags.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException anfe) {
                            if (WallpaperSupport.hasFallbackChooser()) {
                                WallpaperSupport.showFallbackChooser(this);
                            } else {
                                // Fall back to older way of setting wallpaper directly.
                                try {
                                    if (assetPath != "") {
                                        try {
                                            // The direct path again marks the set as pending so
                                            // the broadcast receiver can confirm it.
                                            wallpaperSetPending = true;
                                            final InputStream inputStream = getResources().getAssets().open(assetPath);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(inputStream);
                                            } finally {
                                                inputStream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (final IOException e) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the photo at itemIndex into a per-app folder under the public Pictures directory and
     * requests a media scan. For wallpaper the base name becomes "wallpaper" with the asset's
     * extension; otherwise the asset's own name is kept, and an empty name falls back to image.jpg
     * or wallpaper.jpg. With saveForWallpaper true and an asset ending in hero.png, the file
     * becomes wallpaper plus the extension WallpaperSupport.fileExtension reports for hero.png, or
     * wallpaper1 with it if that file exists.
     */
    private Uri saveToPictures(int itemIndex, boolean saveForWallpaper) {
        String assetPath = getPhotoAssetPath(itemIndex);
        Uri photoUri = null;
        if (assetPath != "") {
            // Parses the relative asset path only to extract its last segment; for a/b/hero.jpg
            // that is hero.jpg.
            photoUri = Uri.parse(assetPath);
            if (photoUri != null) {
                String fileName = photoUri.getLastPathSegment();
                String fileType = WallpaperSupport.fileExtension(fileName);
                if (saveForWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileType = WallpaperSupport.fileExtension(fileName);
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileType = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileType = ".jpg";
                }
                File pictureDirectory = null;
                // From API 8 the public Pictures directory comes from the platform; older builds
                // assemble the same folder shape under the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                            File.separator + "Mobile Legend Heroes Wallpaper");
                } else {
                    pictureDirectory = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator +
                            "Mobile Legend Heroes Wallpaper");
                }

                if (!pictureDirectory.exists()) {
                    // mkdirs also creates any missing parent directories.
                    pictureDirectory.mkdirs();
                }

                String picturePath = pictureDirectory.getAbsolutePath();
                File pictureFile = null;
                if (picturePath != null) {
                    picturePath = uniqueFileUrl(picturePath, fileName, fileType);
                }
                if (picturePath != null) {
                    photoUri = Uri.parse(picturePath);
                    if (photoUri != null) {
                        pictureFile = new File(photoUri.getPath());
                    }
                } else {
                    photoUri = null;
                }
                if (pictureFile != null) {
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // APK; a compressed asset throws FileNotFoundException, which lands in the
                        // catch below.
                        final AssetFileDescriptor fileDesc = getResources().getAssets().openFd(
                                assetPath);
                        copyAssetToFile(fileDesc, pictureFile);
                        // The scan broadcast asks the media scanner to index the new file so
                        // gallery apps and the MediaStore lookup in setAsWallpaper can find it.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        // No partial copy is left to be registered, and the user is told.
                        pictureFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return photoUri;
    }

    private static String uniqueFileUrl(String directory, String fileName, String fileType) {
        int fileNumber = 0;
        String name = fileName + fileType;
        File testFile = new File(directory, name);
        while (testFile.exists()) {
            fileNumber++;
            name = fileName + fileNumber + fileType;
            testFile = new File(directory, name);
        }
        return "file://" + directory + File.separator + name;
    }

    private static void copyAssetToFile(AssetFileDescriptor fileDesc, File pictureFile)
            throws IOException {
        // Copies in 8 KB chunks; read returns -1 only at the end of the asset.
        byte[] buffer = new byte[8192];
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            // AssetFileDescriptor.createInputStream reads only the asset's own byte range inside
            // the APK file.
            inStream = new BufferedInputStream(fileDesc.createInputStream());
            outStream = new BufferedOutputStream(new FileOutputStream(pictureFile));
            int bytesRead = -1;
            while ((bytesRead = inStream.read(buffer)) != -1) {
                // Writes only bytesRead bytes, because the last chunk is usually shorter than the
                // buffer.
                outStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    // Closing the buffered output stream flushes its last bytes, so a failure here
                    // is rethrown and the copy is reported as failed.
                    outStream.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // During a drag, position is the page on the left and position + 1 the page coming in;
        // both receive the current caption state before the scroll settles.
        updatePhotoFragment(position, captionsVisible, false);
        updatePhotoFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(final int position) {
        pager.activeView = null;
        // The newly selected page is brought in line with the current caption state.
        updatePhotoFragment(position, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu acts on the page currently shown, not on the view that opened the menu.
        final int itemIndex = pager.getCurrentItem();
        if (itemIndex != -1) {
            // Every entry is added with item id 0, so the action is told apart by group id.
            switch (item.getGroupId()) {
                case ITEM_OPERATIONS_ID:
                    // Set as wallpaper option selected
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    break;

                case ITEM_SHARE_ID:
                    if (shareEnabled) {
                        final Intent shareIntent = createShareIntent(itemIndex);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case ITEM_VIEW_IN_MARKET_ID:
                    // Consumed without any action.
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Group ids must match the constants tested in onContextItemSelected.
            menu.add(ITEM_OPERATIONS_ID, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(ITEM_SHARE_ID, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * The three group ids must stay distinct for the routing in onContextItemSelected.
     */
    private static final int ITEM_OPERATIONS_ID = 1;

    private static final int ITEM_VIEW_IN_MARKET_ID = 2;

    private static final int ITEM_SHARE_ID = 3;

    /**
     * Builds an ACTION_SEND intent whose stream is a content Uri on the app's FileAssetProvider
     * authority followed by the asset path, wrapped in a chooser titled share_using. The type is
     * always image/jpeg whatever the file's extension. Returns null when sharing is disabled or
     * the page has no asset path.
     */
    private Intent createShareIntent(final int itemIndex) {
        Intent result = null;
        Intent shareIntent = null;
        if (shareEnabled) {
            if (shareEnabled) {
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String assetName = getPhotoAssetPath(itemIndex);
                if (assetName != "") {
                    shareIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            Uri.parse("content://com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.provider.FileAssetProvider/"
                                    + assetName));
                } else {
                    shareIntent = null;
                }
            }
        }
        if (shareIntent != null) {
            result = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return result;
    }

    /**
     * Maps a page position to the photo's path inside the assets, or "" when the position is
     * outside the files array or its entry is blank. Callers compare the result against "" to skip
     * work. Position 0 with the entry hero.jpg gives the fixed Gallery184410 folder path followed
     * by /hero.jpg.
     */
    private String getPhotoAssetPath(int position) {
        String assetPath = "";
        final String[] assetFiles = getResources().getStringArray(R.array.Gallery184410_photo_files);
        // Make sure we are at a position that has a photo associated with it.
        if (position >= 0 && position < assetFiles.length) {
            if (!"".equals(assetFiles[position])) {
                StringBuilder assetPathBuffer = new StringBuilder();
                assetPathBuffer.append("Gallery184410");
                assetPathBuffer.append("/gallery_890386_781143_184410");
                assetPathBuffer.append("/").append(assetFiles[position]);
                assetPath = assetPathBuffer.toString();
            }
        }
        return assetPath;
    }

    private void updatePhotoFragment(final int position, final boolean visible, final boolean animate) {
        // Silently ignores positions outside the adapter, such as position + 1 while dragging the
        // last page.
        if (position < 0 || position >= pagerAdapter.getCount()) {
            return;
        }
        // FragmentStatePagerAdapter.instantiateItem returns the fragment already attached for the
        // position, or builds one through getItem; the override below also records it in the weak
        // map.
        final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(
                pager, position);
        if (fragment != null) {
            fragment.setCaptionsVisible(visible, animate);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery184410_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Replaces the two unpinned detail styles with their pinned counterparts; any other style
        // id is returned unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only under the material theme, as reported by the
        // shared helper.
        return helper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A FragmentStatePagerAdapter that saves and destroys fragments once they leave the pager's
     * window of kept pages, so a fragment for a position may not exist at any given moment.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references keyed by position let the activity reach live fragments without keeping
         * destroyed ones in memory; keys stay in the map after their reference is cleared.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * Precondition: the titles and captions arrays must be at least as long as the files
         * array, because all three are indexed by the same position.
         */
        @Override
        public Fragment getItem(final int position) {
            Fragment f = null;
            final Resources currentResources = getResources();
            if (currentResources != null) {
                final String[] assetFiles = currentResources
                        .getStringArray(R.array.Gallery184410_photo_files);
                final String[] photoTitles = currentResources
                        .getStringArray(R.array.Gallery184410_photo_titles);
                final String[] photoCaptions = currentResources
                        .getStringArray(R.array.Gallery184410_photo_captions);
                if (assetFiles != null && photoTitles != null && photoCaptions != null) {
                    final StringBuilder assetPathBuffer = new StringBuilder();
                    assetPathBuffer.append("Gallery184410");
                    assetPathBuffer.append("/gallery_890386_781143_184410");
                    assetPathBuffer.append("/").append(assetFiles[position]);
                    final String assetPath = assetPathBuffer.toString();
                    // The current caption flag is passed at creation, so pages rebuilt after a
                    // toggle already show the right state.
                    f = PhotoViewerFragment.newInstance(assetPath, photoTitles[position],
                            photoCaptions[position], captionsVisible, viewerHelper);
                }
            }
            return f;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The superclass returns the fragment already attached for the position or creates one
            // through getItem.
            final Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                final PhotoViewerFragment photoViewFragment = (PhotoViewerFragment) fragment;
                final WeakReference<Fragment> fragmentRef = fragments.get(position);
                if (fragmentRef != null) {
                    // Clears any old reference before replacing it, so the map holds one entry per
                    // position.
                    fragmentRef.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(photoViewFragment));
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count is the length of the photo files array, read from resources on each
            // call.
            return getResources().getStringArray(R.array.Gallery184410_photo_files).length;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            super.destroyItem(container, position, object);
            final WeakReference<Fragment> fragmentRef = fragments.get(position);
            if (fragmentRef != null) {
                // Clearing the reference makes the activity's caption loop skip this position
                // until the page is instantiated again.
                fragmentRef.clear();
            }
        }

    }
}
