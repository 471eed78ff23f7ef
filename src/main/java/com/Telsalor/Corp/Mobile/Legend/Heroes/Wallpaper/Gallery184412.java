/*
 * Shows a swipeable gallery of images stored in the app's assets, with captions that can be
 * toggled and wallpaper and share actions in the options and context menus. The pager adapter
 * builds one viewer fragment per entry in the photo file array. It also tracks live fragments
 * through weak references, so caption visibility can be pushed to them on page changes and
 * toggles. Setting a wallpaper first checks the external storage write permission. It then either
 * streams the asset straight to the wallpaper manager, or copies it into a public Pictures folder,
 * registers it with the media store and offers an attach-data chooser. A receiver registered in
 * onCreate and unregistered in onDestroy reports success when a wallpaper change arrives while a
 * direct set is pending.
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
import android.support.v4.content.ContextCompat;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Detail activity whose pages come from the same photo file array that getPhotoPath reads, so
 * adapter positions and pager indexes map to the same asset.
 */
public class Gallery184412
extends AndromoActivity implements ViewPager.OnPageChangeListener {


    /**
     * Created in onCreate before it is given to the pager; every page and caption update goes
     * through it.
     */
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int pendingIndex = -1;

    /**
     * Shared across instances; it is used only to check whether the material theme is active for
     * parent navigation.
     */
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();
    private boolean useIndexExtra = false;
    /**
     * Read once at construction. When false, the wallpaper menu item and context entry are left
     * out and applyWallpaper returns at once.
     */
    private boolean canSetWallpaper = !DeviceFeatures.isWallpaperDisabled();
    /**
     * Gates the share option, the share context entry and buildShareIntent, which returns null
     * while this is false.
     */
    private boolean canShare = false;
    private boolean showCaptions = true;
    /**
     * Registered for wallpaper-changed broadcasts in onCreate and unregistered in onDestroy, so
     * those two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set true just before a direct WallpaperManager write and cleared on failure or when the
     * receiver sees the change, so the success toast appears once per direct set.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility. It starts from showCaptions, is restored from the CaptionState
     * key and is handed to each new fragment.
     */
    private boolean captionsOn = showCaptions;
    private PhotoCaptionStore captionStore = null;
    /**
     * Set to 2 by setWallpaper and used by the rationale dialog's request;
     * onRequestPermissionsResult checks for the same value.
     */
    private int permissionRequestCode;

    /**
     * Copies the asset at position into a public Pictures subfolder and returns a file URI for the
     * copy. It returns null when the position has no asset path or the path does not parse. With
     * asWallpaper the base name becomes wallpaper and keeps the extension taken from the asset
     * name; otherwise the asset's own name is kept. A missing name falls back to wallpaper.jpg or
     * image.jpg. The copy is announced with a media-scanner broadcast.
     */
    private Uri copyPhotoToPictures(int position, boolean asWallpaper) {
        String assetPath = this.getPhotoPath(position);
        File file = null;
        if (assetPath != "") {
            Uri uri = Uri.parse(assetPath);
            if (uri != null) {
                String baseName = uri.getLastPathSegment();
                String extension = WallpaperSupport.fileExtension(baseName);
                if (asWallpaper) {
                    if (baseName != null && !"".equals(baseName)) {
                        extension = WallpaperSupport.fileExtension(baseName);
                        baseName = "wallpaper";
                    } else {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (baseName == null || "".equals(baseName)) {
                    baseName = "image";
                    extension = ".jpg";
                }
                // On FROYO and later the public Pictures directory is used; earlier releases build
                // the same Pictures path under the external storage root by hand.
                File folder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Mobile Legend Heroes Wallpaper") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Mobile Legend Heroes Wallpaper");
                if (!folder.exists()) {
                    // If the folder cannot be created, opening the output file in copyAsset
                    // throws, and the IOException branch below handles it.
                    folder.mkdirs();
                }
                String fileUrl = null;
                String folderPath = folder.getAbsolutePath();
                if (folderPath != null) {
                    fileUrl = Gallery184412.uniqueFileUrl(folderPath, baseName, extension);
                }
                Uri fileUri = null;
                if (fileUrl != null) {
                    fileUri = Uri.parse(fileUrl);
                    file = null;
                    if (fileUri != null) {
                        file = new File(fileUri.getPath());
                    }
                }
                // The target URI is returned even if the copy throws; a partial copy is deleted, so
                // the file may not exist. Callers must check the file before using it.
                if (file != null) {
                    try {
                        // openFd throws an IOException when the asset cannot be opened as a file
                        // descriptor, which sends control to the failure branch.
                        AssetFileDescriptor assetFileDescriptor = this.getResources().getAssets().openFd(assetPath);
                        Gallery184412.copyAsset(assetFileDescriptor, file);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                        this.sendBroadcast(intent);
                        return fileUri;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return fileUri;
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    // Appends a counter to the base name until no file with that name exists in the directory.
    private static String uniqueFileUrl(String folderPath, String baseName, String extension) {
        String fileName = baseName + extension;
        int counter = 0;
        File file = new File(folderPath, fileName);
        while (file.exists()) {
            fileName = baseName + ++counter + extension;
            file = new File(folderPath, fileName);
        }
        return "file://" + folderPath + File.separator + fileName;
    }

    /**
     * Entry point for both the menu item and the context entry. If write permission is already
     * granted, it applies the wallpaper for the current page at once. Otherwise it asks for the
     * permission, first showing an explanation dialog when the platform says a rationale is due,
     * and the work resumes in onRequestPermissionsResult.
     */
    private void setWallpaper() {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String photoPermissionReq = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default: {
                                return;
                            }
                            // The same listener serves both buttons, so only the positive one
                            // requests the permission.
                            case DialogInterface.BUTTON_POSITIVE: 
                        }
                        ActivityCompat.requestPermissions(Gallery184412.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery184412.this.permissionRequestCode);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(photoPermissionReq).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
                return;
            }
            // Uses the literal 2, the same value stored in permissionRequestCode above.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return;
        }
        // Reached only with permission granted; the pager's current item decides which photo is
        // used.
        this.applyWallpaper(this.pager.getCurrentItem());
    }

    /**
     * Pushes caption visibility to the fragment at position, fetching or creating it through the
     * adapter.
     */
    private void updateFragment(int position, boolean visible, boolean animate) {
        PhotoViewerFragment photoViewerFragment;
        // The range check lets callers pass position + 1 past the last page safely.
        // instantiateItem returns the page's existing fragment when there is one.
        if (position >= 0 && position < this.adapter.getCount() && (photoViewerFragment = (PhotoViewerFragment)this.adapter.instantiateItem(this.pager, position)) != null) {
            photoViewerFragment.setCaptionsVisible(visible, animate);
        }
    }

    // Copies the asset to the file; any I/O error is printed and rethrown after the streams are closed.
    private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        BufferedOutputStream bufferedOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            // The copy goes through a fixed 8192-byte buffer, writing only the bytes each read
            // returns.
            byte[] buffer = new byte[8192];
            bufferedInputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            while ((read = bufferedInputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, read);
            }
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            throw iOException;
        }
        finally {
            // The input stream is closed before the output stream; closing the buffered output
            // stream also flushes its remaining bytes to the file.
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                throw iOException;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery184412_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Returns a chooser that wraps an image/jpeg ACTION_SEND. Its stream is a content URI made of
     * the app's file-asset provider authority followed by the asset path. It returns null when
     * sharing is off or the position has no asset, so callers must check for null.
     */
    private Intent buildShareIntent(int position) {
        if (this.canShare) {
            Intent intent;
            if (this.canShare) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String assetPath = this.getPhotoPath(position);
                if (assetPath != "") {
                    Uri uri = Uri.parse("content://com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.provider.FileAssetProvider/" + assetPath);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    intent = null;
                }
            } else {
                intent = null;
            }
            if (intent != null) {
                return Intent.createChooser(intent, this.getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps a pager position to an asset path under the gallery folder. Example: with three file
     * entries, position 3 or -1 gives the empty string, and so does an empty entry. Position 0
     * with entry a.jpg gives the folder prefix plus a.jpg. Callers test for the empty string to
     * skip work.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = this.getResources().getStringArray(R.array.Gallery184412_photo_files);
        if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
            return "Gallery184412/gallery_890386_781143_184412/" + photoFiles[position];
        }
        return "";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts and passes any other
     * style through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    /**
     * Sets the photo at position as wallpaper by one of two routes. Before GINGERBREAD, when no
     * chooser is supported, the asset stream goes straight to WallpaperManager.setStream, and the
     * receiver reports success later. Otherwise the photo is copied to Pictures, matched to or
     * added to the media store, and offered to other apps through an ACTION_ATTACH_DATA chooser.
     */
    private void applyWallpaper(int position) {
        if (!this.canSetWallpaper) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isChooserSupported()) {
            String assetPath = this.getPhotoPath(position);
            if (assetPath != "") {
                try {
                    // Set before the write so the wallpaper-changed broadcast from this set
                    // triggers the success toast. The catch clears it so a failed attempt leaves
                    // nothing pending.
                    this.wallpaperPending = true;
                    InputStream inputStream = this.getResources().getAssets().open(assetPath);
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    try {
                        wallpaperManager.setStream(inputStream);
                    }
                    finally {
                        // The finally closes the asset stream whether or not setStream succeeds.
                        inputStream.close();
                    }
                    this.getActivityTitleForAnalytics();
                    return;
                }
                catch (IOException iOException) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            return;
        }
        block6 : {
            if (!this.canSetWallpaper) break block6;
            String assetPath = this.getPhotoPath(position);
            if (assetPath != "") {
                // canSetWallpaper is true at this point, so the copy is named wallpaper plus the
                // asset's extension.
                Uri uri = this.copyPhotoToPictures(position, this.canSetWallpaper);
                File file = new File(uri.getPath());
                String absolutePath = file.getAbsolutePath();
                Uri imageUri = null;
                // Looks for a media-store row whose DATA column equals the copy's absolute path,
                // so a row already created by the scan broadcast is reused rather than duplicated.
                Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{absolutePath}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    // Example: an id of 42 gives the external images content URI with /42
                    // appended.
                    imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (file.exists()) {
                    // With no row yet, a new row pointing at the copy is inserted, but only if the
                    // copy exists, since a failed copy is deleted.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Images.ImageColumns.DATA, absolutePath);
                    imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                }
                // The cursor is closed on both branches once the id has been read.
                if (cursor != null) {
                    cursor.close();
                }
                if (imageUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(imageUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The read and write URI grants let the chosen app open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();
                    try {
                        this.startActivity(chooser);
                    }
                    catch (ActivityNotFoundException activityNotFoundException) {
                        // When no app can handle the chooser, a fallback chooser is shown if one
                        // is available. Otherwise the asset is written directly with
                        // WallpaperManager, using the same pending-flag steps as the early route.
                        if (WallpaperSupport.hasFallbackChooser()) {
                            WallpaperSupport.showFallbackChooser(this);
                        } else {
                            try {
                                if (assetPath != "") {
                                    try {
                                        this.wallpaperPending = true;
                                        InputStream inputStream = this.getResources().getAssets().open(assetPath);
                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        try {
                                            wallpaperManager.setStream(inputStream);
                                        }
                                        finally {
                                            inputStream.close();
                                        }
                                        this.getActivityTitleForAnalytics();
                                    }
                                    catch (IOException iOException) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (NullPointerException nullPointerException) {}
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only under the material theme.
        return helper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the context entries added in onCreateContextMenu by group id: 1 sets the wallpaper
     * and 3 shares the current photo. Group 2, or a disabled action, is consumed by returning
     * true; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.pager.getCurrentItem();
        if (currentItem == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 1: {
                if (this.canSetWallpaper) {
                    this.setWallpaper();
                }
                return true;
            }
            case 3: {
                if (this.canShare) {
                    Intent intent = this.buildShareIntent(currentItem);
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 2: 
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Gallery184412_activity_title);
        // On recreation the saved CaptionState is used, defaulting to true if the key is absent; a
        // fresh start uses showCaptions.
        this.captionsOn = bundle != null ? bundle.getBoolean("CaptionState", true) : this.showCaptions;
        this.captionStore = PhotoCaptionStore.getInstance(this);
        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(this.wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        this.adapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // The margin is 16 dp. At a display density of 2.0, that is 32 px.
        this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, this.getResources().getDisplayMetrics()));
        // The adapter is set before setCurrentItem below, so the pager has pages to move to.
        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener(this);
        if (this.useIndexExtra) {
            Bundle extras = this.getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                // -1 means no index was passed, and the pager stays on its first page.
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        // Loads a content ad into the layout; onDelayedAdLoad repeats the same call.
        AdBannerLoader.loadAd(this, linearLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.canSetWallpaper) {
            // The group ids 1 and 3 used here must match the cases in onContextItemSelected.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.canShare) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items for disabled features are removed after inflation. Share is added in code instead
        // of being inflated, and it is always shown as an action.
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.showCaptions) {
                menu.removeItem(R.id.captions);
            }
            if (!this.canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.canShare) {
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadAd(this, linearLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The wallpaper and share items run their actions; the captions item falls through the
        // switch to the toggle below.
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.set_as_wallpaper: {
                this.setWallpaper();
                return true;
            }
            case R.id.share: {
                this.startActivity(this.buildShareIntent(this.pager.getCurrentItem()));
                return true;
            }
            case R.id.captions: 
        }
        // Flips captionsOn, animates the change on the current page, then updates every other live
        // fragment without animation. Example: with five pages and page 2 showing, page 2 animates
        // while pages 0, 1, 3 and 4 switch at once, if their fragments still exist.
        this.captionsOn = !this.captionsOn;
        int currentItem = this.pager.getCurrentItem();
        this.updateFragment(currentItem, this.captionsOn, true);
        for (int i = 0; i < this.adapter.getCount(); ++i) {
            PhotoPagerAdapter photoPagerAdapter = this.adapter;
            Fragment fragment = null;
            // The map holds weak references, so fragments already destroyed or collected come back
            // null and are skipped.
            WeakReference<Fragment> weakReference = photoPagerAdapter.fragments.get(i);
            if (weakReference != null) {
                fragment = weakReference.get();
            }
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)fragment;
            if (i != currentItem && photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(this.captionsOn, false);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code is passed to the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array means the request was interrupted, and nothing is applied.
        // Otherwise the wallpaper is applied only when the first result is PERMISSION_GRANTED.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.applyWallpaper(this.pager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Uses the same CaptionState key and default as onCreate, keeping both restore paths
            // in step.
            this.captionsOn = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // Written after the superclass call, so the key is added to the bundle the superclass
            // has already filled.
            bundle.putBoolean("CaptionState", this.captionsOn);
        }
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
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // Refreshes the caption state of the page at position and of the following page, since
        // both can be on screen at once.
        this.updateFragment(position, this.captionsOn, false);
        this.updateFragment(position + 1, this.captionsOn, false);
    }

    @Override
    public void onPageSelected(int position) {
        // The pager's activeView is cleared before the caption of the page at position is
        // refreshed.
        this.pager.activeView = null;
        this.updateFragment(position, this.captionsOn, false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    /**
     * Builds a viewer fragment for each photo file and records the fragment at each position
     * through a weak reference. This lets the activity reach live pages without keeping destroyed
     * ones in memory.
     */
    public final class PhotoPagerAdapter
    extends FragmentStatePagerAdapter {
        /**
         * Keyed by position; written by instantiateItem and cleared by destroyItem.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
            super.destroyItem(viewGroup, position, object);
            WeakReference weakReference = this.fragments.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the photo file array, the same array that
            // getPhotoPath uses to bound its index.
            return Gallery184412.this.getResources().getStringArray(R.array.Gallery184412_photo_files).length;
        }

        /**
         * Reads three parallel arrays by position, so the title and caption arrays need at least
         * as many entries as the file array. Each fragment starts with the current caption state
         * and the shared caption store.
         */
        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery184412.this.getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery184412_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery184412_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery184412_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    return PhotoViewerFragment.newInstance("Gallery184412/gallery_890386_781143_184412/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery184412.this.captionsOn, Gallery184412.this.captionStore);
                }
                return null;
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int position) {
            // The superclass either returns the fragment it still holds for position or creates
            // one through getItem.
            Object object = super.instantiateItem(viewGroup, position);
            if (object != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)object;
                WeakReference weakReference = this.fragments.get(position);
                if (weakReference != null) {
                    // Any old reference for this position is cleared before the new one replaces
                    // it.
                    weakReference.clear();
                }
                this.fragments.put(position, new WeakReference<>(photoViewerFragment));
            }
            return object;
        }
    }

    /**
     * Receives wallpaper-changed broadcasts for as long as the activity keeps it registered.
     */
    private final class WallpaperChangedReceiver
    extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The toast shows only while a direct set is pending; clearing the flag keeps later
            // wallpaper changes silent.
            if (Gallery184412.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery184412.this.wallpaperPending = false;
            }
        }
    }

}
