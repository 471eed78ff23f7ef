/*
 * Shows a swipeable gallery of bundled photo assets and lets the user toggle captions, set a photo
 * as wallpaper or share it. A string-array resource lists the photo file names. The pager adapter
 * builds one viewer fragment per entry, and getPhotoAssetPath maps a page index to the matching
 * asset path. Setting a wallpaper checks storage permission, copies the asset into a public
 * Pictures folder, finds or inserts its media-store row and hands that content URI to a system
 * chooser, with a fallback chooser or WallpaperManager as backups. Caption visibility is one
 * activity field that is saved under "CaptionState" and pushed to live fragments through the
 * adapter's weak-reference cache.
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

public class Gallery184411 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by every instance; its only use here is the theme test in isParentReachable.
     */
    private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();
    GalleryPagerAdapter adapter;
    PhotoViewPager pager;

    /**
     * Set to 2 in checkPermissionThenSet before the rationale dialog can read it, and
     * onRequestPermissionsResult matches that same literal 2.
     */
    private int permissionRequestCode;

    int pendingIndex = -1;
    /**
     * While false, onCreate ignores any "index_position" extra and the pager opens on page 0.
     */
    private boolean useIntentIndex = false;
    /**
     * Fixed when the activity is constructed, and read by both menus and setWallpaper so that
     * disabled devices never see or reach the wallpaper actions.
     */
    private boolean canSetWallpaper = !DeviceFeatures.isWallpaperDisabled();
    private boolean canShare = false;
    private boolean captionsEnabled = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set to true only just before a direct WallpaperManager write. WallpaperSetReceiver shows its
     * success toast only while this is true, so changes made through the chooser or by other apps
     * stay silent.
     */
    private boolean wallpaperSetPending = false;
    /**
     * captionsEnabled is declared above, so its value is already assigned when this initializer
     * runs; onCreate then overwrites the field from saved state.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Stays null until onCreate fills it. getItem hands it to each new fragment, so pages must not
     * be built before onCreate.
     */
    private PhotoCaptionStore captionStore = null;
    private final Uri copyPhotoToPictures(final int position, final boolean isWallpaper) {
        String targetFileName = null;
        String fileExtension = null;
        Uri targetFileUri = null;
        final String assetPath = Gallery184411.this.getPhotoAssetPath(position);
        if (assetPath != "") {
            final Uri sourceFileUri = Uri.parse(assetPath);
            if (sourceFileUri != null) {
                // For an asset path ending in "sunset.jpg", this takes "sunset.jpg", the last path
                // segment.
                targetFileName = sourceFileUri.getLastPathSegment();
                fileExtension = WallpaperSupport.fileExtension(targetFileName);
                // Wallpaper copies drop the original base name but keep the extension that
                // WallpaperSupport.fileExtension gives, so repeated saves become wallpaper,
                // wallpaper1, wallpaper2 and so on.
                if (isWallpaper) {
                    if (targetFileName == null || "".equals(targetFileName)) {
                        targetFileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                    else {
                        fileExtension = WallpaperSupport.fileExtension(targetFileName);
                        targetFileName = "wallpaper";
                    }
                }
                else {
                    if (targetFileName == null || "".equals(targetFileName)) {
                        targetFileName = "image";
                        fileExtension = ".jpg";
                    }
                }
                File picturesFolder;
                // From API 8 the platform's public Pictures directory is used. Older devices build
                // the same path by hand under the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Mobile Legend Heroes Wallpaper");
                }
                else {
                    picturesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Mobile Legend Heroes Wallpaper");
                }
                if (!picturesFolder.exists()) {
                    picturesFolder.mkdirs();
                }
                String folderName = picturesFolder.getAbsolutePath();
                if (folderName != null) {
                    targetFileUri = Uri.parse(Gallery184411.uniqueFileUri(folderName, targetFileName, fileExtension));
                }
                File targetFile = null;
                if (targetFileUri != null) {
                    targetFile = new File(targetFileUri.getPath());
                }
                if (targetFile != null) {
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; otherwise it throws IOException, which the catch below handles.
                        Gallery184411.copyAsset(Gallery184411.this.getResources().getAssets().openFd(assetPath), targetFile);
                        // The media scanner runs asynchronously, so setWallpaper may not find the
                        // new row yet and then inserts one itself.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetFileUri));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // No partial copy is left to be registered, and the user is told.
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return targetFileUri;
    }

    // Appends a growing number to the name until no file of that name exists in the folder
    private static String uniqueFileUri(final String path, final String name, final String extension) {
        String fileUri;
        String uniqueFileName;
        File target;
        int uniquifier;
        // Example: name "wallpaper" and extension ".jpg", with wallpaper.jpg and wallpaper1.jpg
        // present. The loop tries uniquifier 1, then 2, and stops at wallpaper2.jpg.
        for (uniqueFileName = name + extension, target = new File(path, uniqueFileName), uniquifier = 0; target.exists(); target = new File(path, uniqueFileName)) {
            ++uniquifier;
            uniqueFileName = name + uniquifier + extension;
        }
        fileUri = "file://" + path + File.separator + uniqueFileName;
        return fileUri;
    }

    /**
     * When the permission is already granted, the current page is set at once. Otherwise the
     * request is asynchronous, and the wallpaper is only set later from onRequestPermissionsResult
     * under request code 2.
     */
    private void checkPermissionThenSet() {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This is true when the user has denied the permission before without blocking further
            // prompts, so a message is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = this.getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Only the positive button requests the permission. Cancelling
                            // leaves it ungranted and the wallpaper is not set.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Gallery184411.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Gallery184411.this.permissionRequestCode);
                            }
                            default: {}
                        }
                    }
                };
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).create().show();
            }
            else {
                // Uses the same code 2 that onRequestPermissionsResult expects.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        }
        else {
            this.setWallpaper(this.pager.getCurrentItem());
        }
    }

    /**
     * Indices outside the adapter range are ignored, so callers may pass position + 1 on the last
     * page. instantiateItem returns the existing fragment for a live page.
     */
    private void updateCaptionState(final int position, final boolean captionVisibilityFlag, final boolean animateFlag) {
        if (position >= 0 && position < this.adapter.getCount()) {
            // Calling this also refreshes this page's entry in fragmentCache, through the
            // adapter's override.
            final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)this.adapter.instantiateItem(this.pager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(captionVisibilityFlag, animateFlag);
            }
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Each IOException is logged and rethrown so
     * copyPhotoToPictures can delete the partial file. The input stream is closed before the
     * output stream.
     */
    private static void copyAsset(final AssetFileDescriptor assetFileDescriptor, final File targetFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            final byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
            while (true) {
                final int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                    throw ex2;
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ex3) {
                    ex3.printStackTrace();
                    throw ex3;
                }
            }
        }
    }

    /**
     * Returns a chooser that wraps an ACTION_SEND intent whose stream is the asset served through
     * a content provider. It returns null when sharing is off or the position has no asset.
     */
    private Intent createShareIntent(final int position) {
        Intent share = null;
        if (this.canShare) {
            if (this.canShare) {
                share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                final String assetPath = this.getPhotoAssetPath(position);
                if (assetPath != "") {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.provider.FileAssetProvider/" + assetPath));
                }
                else {
                    share = null;
                }
            }
            if (share != null) {
                return Intent.createChooser(share, this.getString(R.string.share_using));
            }
        }
        return null;
    }

    private String getPhotoAssetPath(final int position) {
        // The array is read on every call. Its order defines page order, and the same order is
        // used by getCount and getItem.
        final String[] photoFiles = this.getResources().getStringArray(R.array.Gallery184411_photo_files);
        // Blank or out-of-range entries give "". For example, position 3 in a three-entry array
        // returns "".
        if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
            return "Gallery184411/gallery_890386_781143_184411/" + photoFiles[position];
        }
        return "";
    }

    /**
     * The copy-and-chooser path is used on API 9 and later, or wherever WallpaperSupport reports
     * chooser support. Other devices write the asset straight to WallpaperManager.
     */
    private void setWallpaper(final int position) {
        if (!this.canSetWallpaper) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isChooserSupported()) {
            final String imageAssetPath = this.getPhotoAssetPath(position);
            if (imageAssetPath != "") {
                // The guard at the top ensures canSetWallpaper is true here, so the copy is always
                // named as a wallpaper.
                final Uri photoCopyUri = this.copyPhotoToPictures(position, this.canSetWallpaper);
                final File file = new File(photoCopyUri.getPath());
                final String absolutePath = file.getAbsolutePath();
                // Looks for an existing media-store row whose DATA column equals the copy's
                // absolute path.
                final Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] { absolutePath }, null);
                Uri imageUri;
                if (cursor != null && cursor.moveToFirst()) {
                    // A found row gives EXTERNAL_CONTENT_URI with the row id appended, such as
                    // .../images/media/42 for id 42.
                    imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID))));
                }
                else if (file.exists()) {
                    // The scan has not registered the file yet, so a row pointing at the file is
                    // inserted directly, and its returned URI is used.
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Images.ImageColumns.DATA, absolutePath);
                    imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                }
                else {
                    imageUri = null;
                }
                // The cursor is closed on every branch before the chooser starts.
                if (cursor != null) {
                    cursor.close();
                }
                if (imageUri != null) {
                    // ACTION_ATTACH_DATA opens the system "set as" choice. The read and write
                    // grant flags let whichever app is picked open the media-store URI.
                    final Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(imageUri, "image/*").putExtra("mimeType", "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), this.getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();
                    try {
                        this.startActivity(chooser);
                    }
                    catch (ActivityNotFoundException ex) {
                        // No activity could handle the chooser, so the code tries
                        // WallpaperSupport's own chooser and, failing that, writes the asset
                        // itself.
                        if (WallpaperSupport.hasFallbackChooser()) {
                            WallpaperSupport.showFallbackChooser(this);
                        }
                        else {
                            try {
                                if (imageAssetPath != "") {
                                    // The flag is raised before setStream so the
                                    // ACTION_WALLPAPER_CHANGED broadcast this causes turns into
                                    // the success toast.
                                    this.wallpaperSetPending = true;
                                    final InputStream in = this.getResources().getAssets().open(imageAssetPath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(in);
                                    }
                                    finally {
                                        in.close();
                                    }
                                    this.getActivityTitleForAnalytics();
                                }
                            }
                            catch (NullPointerException ex2) {}
                            catch (IOException ex3) {
                                // The flag is cleared on failure so a later wallpaper change from
                                // elsewhere does not report a false success.
                                this.wallpaperSetPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            // Ending here keeps the direct write below limited to devices without chooser support.
            return;
        }
        // Older devices set the wallpaper straight from the asset
        final String imageAssetPath = this.getPhotoAssetPath(position);
        if (imageAssetPath != "") {
            try {
                // The same pending-flag handshake is used as in the fallback above.
                this.wallpaperSetPending = true;
                final InputStream in = this.getResources().getAssets().open(imageAssetPath);
                try {
                    WallpaperManager.getInstance(this).setStream(in);
                }
                finally {
                    in.close();
                }
                this.getActivityTitleForAnalytics();
            }
            catch (IOException ex4) {
                this.wallpaperSetPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
    }

    @Override
    public final void onPageScrolled(final int position, final float offset, final int offsetPixels) {
        // While scrolling, the page at position and the page to its right are both partly visible,
        // so both get the caption state.
        this.updateCaptionState(position, this.captionsVisible, false);
        this.updateCaptionState(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(final int position) {
        this.pager.activeView = null;
        this.updateCaptionState(position, this.captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery184411_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Both unpinned detail styles are swapped for their pinned versions. Any other style the
     * superclass picks passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        final int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only when the helper reports the "material"
        // theme.
        return Gallery184411.navigationHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // A context action always applies to the page on screen when the menu item is picked, not
        // when the menu was opened.
        final int currentItem = this.pager.getCurrentItem();
        if (currentItem == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group ids match those added in onCreateContextMenu, 1 for wallpaper and 3 for share.
        // Group 2 is consumed with no action, and any other group goes to the superclass.
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 1: {
                if (this.canSetWallpaper) {
                    this.checkPermissionThenSet();
                    break;
                }
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                if (this.canShare) {
                    final Intent shareIntent = this.createShareIntent(currentItem);
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        break;
                    }
                    break;
                }
                break;
            }
        }
        // Returning true marks the item as handled even when its feature was off and nothing ran.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery184411_activity_title);
        // Saved state takes priority and defaults to true when the key is absent. A fresh start
        // uses captionsEnabled.
        this.captionsVisible = ((savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabled);
        this.captionStore = PhotoCaptionStore.getInstance(this);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        this.registerReceiver(this.wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        this.adapter = new GalleryPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // 16 dp is converted to pixels for the current screen; on a density-2.0 display that gives
        // a 32-pixel gap between pages.
        this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, this.getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener(this);
        // An "index_position" of -1, or no extras at all, leaves the pager on its first page.
        if (this.useIntentIndex) {
            final Bundle extras = this.getIntent().getExtras();
            int position;
            if (extras != null) {
                position = extras.getInt("index_position", -1);
            }
            else {
                position = -1;
            }
            if (position != -1) {
                this.pager.setCurrentItem(position, false);
            }
        }
        AdBannerLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.canSetWallpaper) {
            // The group id is what onContextItemSelected switches on; the item id and order stay
            // 0.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.canShare) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The inflated menu includes every option, and the ones turned off by the flags are
        // removed afterwards.
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!this.canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        // Share is added in code instead of from the menu resource, as an action-bar icon that is
        // always shown.
        if (this.canShare) {
            final MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content-ad load from onCreate when the base activity signals a delayed load.
        AdBannerLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.captions: {
                // The page on screen animates its change. Other cached pages switch instantly, and
                // pages built later pick up the new value through getItem.
                this.captionsVisible = !this.captionsVisible;
                final int currentItem = this.pager.getCurrentItem();
                this.updateCaptionState(currentItem, this.captionsVisible, true);
                for (int i = 0; i < this.adapter.getCount(); ++i) {
                    Fragment fragment = null;
                    // An entry may be missing, cleared by destroyItem or already collected, and
                    // any of these gives null, which is skipped.
                    final WeakReference<Fragment> weakReference = this.adapter.fragmentCache.get(i);
                    if (weakReference != null) {
                        fragment = weakReference.get();
                    }
                    final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionsVisible(this.captionsVisible, false);
                    }
                }
                return true;
            }
            case R.id.share: {
                // The share item only exists in the menu when canShare is true, as set up in
                // onCreateOptionsMenu.
                this.startActivity(this.createShareIntent(this.pager.getCurrentItem()));
                return true;
            }
            case R.id.set_as_wallpaper: {
                this.checkPermissionThenSet();
                return true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Code 2 is the code used by checkPermissionThenSet. Any other code goes to the
        // superclass.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 2: {
                // An empty result array means the request was cancelled. PERMISSION_GRANTED means
                // granted, and the wallpaper is then set for whatever page is current at that
                // moment.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setWallpaper(this.pager.getCurrentItem());
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        // The field is restored before the superclass restores views, and the default of true
        // matches the one used in onCreate.
        if (bundle != null) {
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The same "CaptionState" key is read back in onCreate and in onRestoreInstanceState.
            outState.putBoolean("CaptionState", this.captionsVisible);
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
    protected void setContentView() {
        // onCreate expects this layout to contain the R.id.pager view (cast to PhotoViewPager) and
        // the R.id.contentAdLayout LinearLayout.
        this.setContentView(R.layout.photo_main);
    }

    /**
     * As an inner class it reads and clears the activity's wallpaperSetPending flag directly, so a
     * change produces at most one toast per pending write.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (Gallery184411.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery184411.this.wallpaperSetPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter keeps only nearby pages alive and saves the state of the others.
     * fragmentCache gives the activity weak access to the live fragments so captions can be
     * toggled without holding pages in memory.
     */
    public final class GalleryPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Keys are page positions. Values are weak so that a destroyed fragment can still be
         * garbage-collected.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache;

        public GalleryPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public final void destroyItem(final ViewGroup viewGroup, final int position, final Object object) {
            super.destroyItem(viewGroup, position, object);
            // The reference is cleared but the key is kept; readers then get null from it and skip
            // that page.
            final WeakReference<Fragment> weakReference = this.fragmentCache.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The count is the length of the photo-file array, re-read on each call, so pages
            // track the resource exactly.
            return Gallery184411.this.getResources().getStringArray(R.array.Gallery184411_photo_files).length;
        }

        /**
         * Titles and captions are parallel arrays indexed by the same position, so each must be at
         * least as long as the photo-file array. The method returns null if resources or any array
         * are missing.
         */
        @Override
        public final Fragment getItem(final int position) {
            final Fragment fragment = null;
            final Resources resources = Gallery184411.this.getResources();
            Fragment fragmentInstance;
            if (resources != null) {
                final String[] photoFiles = resources.getStringArray(R.array.Gallery184411_photo_files);
                final String[] photoTitles = resources.getStringArray(R.array.Gallery184411_photo_titles);
                final String[] photoCaptions = resources.getStringArray(R.array.Gallery184411_photo_captions);
                fragmentInstance = fragment;
                if (photoFiles != null) {
                    fragmentInstance = fragment;
                    if (photoTitles != null) {
                        fragmentInstance = fragment;
                        if (photoCaptions != null) {
                            // The current caption flag is passed in so that a newly built page
                            // matches the toggle state.
                            fragmentInstance = PhotoViewerFragment.newInstance("Gallery184411/gallery_890386_781143_184411/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery184411.this.captionsVisible, Gallery184411.this.captionStore);
                        }
                    }
                }
            }
            else {
                fragmentInstance = fragment;
            }
            return fragmentInstance;
        }

        @Override
        public final Object instantiateItem(final ViewGroup viewGroup, final int position) {
            // The superclass returns the existing fragment for this position or builds one through
            // getItem. The cast expects every page to be a PhotoViewerFragment.
            final Object item = super.instantiateItem(viewGroup, position);
            if (item != null) {
                final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)item;
                final WeakReference<Fragment> weakReference = this.fragmentCache.get(position);
                if (weakReference != null) {
                    // Any older reference for this position is cleared before being replaced by
                    // one to the fragment now returned.
                    weakReference.clear();
                }
                this.fragmentCache.put(position, new WeakReference<Fragment>(photoViewerFragment));
            }
            return item;
        }
    }
}
