/*
 * Shows a swipeable full-screen pager of photos bundled as app assets, with menus to set the
 * current photo as wallpaper, share it, and toggle its caption. The photo list comes from
 * string-array resources. PhotoPagerAdapter builds one PhotoViewerFragment per entry and keeps
 * weak references to the live fragments, so caption visibility can be pushed to them when pages
 * scroll or the toggle changes. Setting a wallpaper first checks the storage write permission
 * (request code 2). It then either streams the asset straight into WallpaperManager, or copies it
 * to the public pictures folder, registers it in the media store and offers an ACTION_ATTACH_DATA
 * chooser. A receiver registered in onCreate and unregistered in onDestroy turns the
 * wallpaperSetPending flag into a success toast when the system reports a wallpaper change.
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

/**
 * The activity is its own page-change listener; onCreate hands it to the pager, so page callbacks
 * drive the caption updates.
 */
public class Gallery184409 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    int pendingIndex;
    /**
     * Assigned 2 in checkStoragePermissionAndSet before any request. onRequestPermissionsResult
     * matches the literal 2, so the two values must stay equal.
     */
    private int storagePermissionRequestCode;
    PhotoViewPager pager;
    Gallery184409.PhotoPagerAdapter photoAdapter;
    /**
     * Shared caption store, fetched in onCreate and passed to every fragment that getItem builds;
     * it is null until onCreate runs.
     */
    private PhotoCaptionStore captionStore;
    
    /**
     * When true, onCreate moves the pager to the "index_position" intent extra. The constructor
     * sets it to false and nothing else in this class assigns it.
     */
    private boolean useIntentIndex;

    /**
     * Fixed at construction from DeviceFeatures. It decides whether the wallpaper menu entries are
     * offered and guards both wallpaper paths in setAsWallpaper.
     */
    private boolean canSetWallpaper;
    /**
     * Set false in the constructor and not assigned anywhere else in this class. So no share items
     * are added and createShareIntent returns null.
     */
    private boolean canShare;
    /**
     * Gives the caption state used when there is no saved state, and decides whether the captions
     * toggle stays in the options menu.
     */
    private boolean captionsEnabledByDefault;
    /**
     * Restored from the "CaptionState" key in onCreate and onRestoreInstanceState, defaulting to
     * true when the key is absent, and written back in onSaveInstanceState.
     */
    private boolean captionsVisible;

    /**
     * Set true just before a direct WallpaperManager.setStream call. It is cleared on IOException
     * or once the receiver shows its toast, so the success toast appears only for wallpapers this
     * activity set directly, not for ones set through the chooser.
     */
    private boolean wallpaperSetPending;
    /**
     * Created in the constructor so the instance exists before onCreate registers it; onDestroy
     * unregisters this same object.
     */
    private final BroadcastReceiver wallpaperChangedReceiver;
    /**
     * One ThemeHelper shared by all instances; only isParentReachable reads it.
     */
    private static AndromoActivity.ThemeHelper parentChecker;

    public Gallery184409() {
        super();
        this.pendingIndex = -1;
        this.useIntentIndex = false;
        this.canSetWallpaper = !DeviceFeatures.isWallpaperDisabled();
        this.canShare = false;
        this.captionsEnabledByDefault = true;
        this.wallpaperSetPending = false;
        this.wallpaperChangedReceiver = new WallpaperSetReceiver();
        // This must run after captionsEnabledByDefault is assigned, because it copies that value.
        this.captionsVisible = this.captionsEnabledByDefault;
        this.captionStore = null;
    }

    static {
        Gallery184409.parentChecker = new AndromoActivity.ThemeHelper();
    }

    // Copies the photo asset into the public pictures folder and returns the file URI of the copy.
    private Uri copyPhotoToPictures(int position, boolean asWallpaper) {
        Uri result = null;
        // An invalid position gives the empty path from getPhotoAssetPath, and the method then
        // returns null without touching storage.
        String assetPath = this.getPhotoAssetPath(position);
        if(assetPath == "") {
            return result;
        }

        // The asset path is parsed as a URI only so its last segment can serve as the output file
        // name.
        result = Uri.parse(assetPath);
        if(result == null) {
            return result;
        }

        String baseName = result.getLastPathSegment();
        String extension = WallpaperSupport.fileExtension(baseName);
        // For a wallpaper copy the base name becomes "wallpaper" and the extension is kept from
        // the asset name, with ".jpg" as the fallback when the name is missing. Other copies keep
        // the asset's segment, and only a missing name falls back to "image" plus ".jpg".
        if(asWallpaper) {
            if(baseName != null && !"".equals(baseName)) {
                extension = WallpaperSupport.fileExtension(baseName);
                baseName = "wallpaper";
            }
            else {
                baseName = "wallpaper";
                extension = ".jpg";
            }
        }
        else if(baseName != null && !"".equals(baseName)) {
        }
        else {
            baseName = "image";
            extension = ".jpg";
        }

        // On API 8 and later the system's public Pictures directory is used; older versions build
        // the same Pictures path under the external storage root. Both end in the same app-named
        // subfolder.
        File folder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Mobile Legend Heroes Wallpaper") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Mobile Legend Heroes Wallpaper");
        if(!folder.exists()) {
            folder.mkdirs();
        }

        String fileUrl = folder.getAbsolutePath();
        if(fileUrl != null) {
            // Avoids overwriting earlier copies. For example, with base "wallpaper" and ".jpg", if
            // wallpaper.jpg and wallpaper1.jpg already exist, the URL ends in wallpaper2.jpg.
            fileUrl = Gallery184409.uniqueFileUrl(fileUrl, baseName, extension);
        }

        Uri fileUri = fileUrl != null ? Uri.parse(fileUrl) : null;
        File target = fileUri != null ? new File(fileUri.getPath()) : null;

        if(target != null) {
            try {
                // openFd needs an uncompressed asset. AssetManager throws an IOException for a
                // compressed one, which ends up in the catch below.
                Gallery184409.copyAssetToFile(this.getResources().getAssets().openFd(assetPath), target);
                // Asks the media scanner to index the new file so it appears in the device's media
                // store.
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                result = fileUri;
            }
            catch(IOException e) {
                e.printStackTrace();
                // The target URI is returned even when the copy throws. The partial copy is
                // deleted, so setAsWallpaper, which checks that the file exists before registering
                // it, sets nothing; the user is told.
                target.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                result = fileUri;
            }
        }
        else {
            result = fileUri;
        }

        return result;
    }

    // Appends a counter to the name until no file with that name exists in the folder.
    private static String uniqueFileUrl(String folderPath, String baseName, String extension) {
        File candidate;
        int counter = 0;
        String fileName = baseName + extension;
        // The counter starts at 0, so the first candidate has no number; each name clash raises it
        // by one and tries again.
        for(candidate = new File(folderPath, fileName); candidate.exists(); candidate = new File(folderPath, fileName)) {
            ++counter;
            fileName = baseName + counter + extension;
        }

        return "file://" + folderPath + File.separator + fileName;
    }

    /**
     * If write permission is already granted, sets the current page as wallpaper at once.
     * Otherwise it shows a rationale dialog when Android says one is due, or requests directly.
     * The grant then arrives in onRequestPermissionsResult, which continues the same action.
     */
    private void checkStoragePermissionAndSet() {
        this.storagePermissionRequestCode = 2;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Only the OK button sends the permission request; Cancel just
                            // dismisses the dialog, and no wallpaper is set.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Gallery184409.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery184409.this.storagePermissionRequestCode);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                };
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.storagePermissionRequestCode);
            return;
        }

        this.setAsWallpaper(this.pager.getCurrentItem());
    }

    /**
     * Streams the asset into the target file in 8 KB chunks. On any failure it closes whichever
     * streams were opened and rethrows the original error. An IOException raised while closing
     * replaces that error.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File target) throws IOException
    {
        InputStream input = null;
        OutputStream output = null;

        try {
            byte [] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(target));

            while(true) {
                int read = input.read(buffer);
                // read returns -1 only at end of stream. Writing exactly `read` bytes handles the
                // short last chunk: a 20000-byte asset is read as 8192, 8192 and 3616 bytes.
                if(read == -1) {
                    break;
                }

                output.write(buffer, 0, read);
            }
        }
        catch(Throwable error) {
            if (error instanceof IOException) {
                error.printStackTrace();
            }

            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch ( IOException e) {
                e.printStackTrace();
                throw e;
            }

            throw error;
        }

        try {
            // On success the input is closed before the output, and the buffered output is flushed
            // to disk on close.
            input.close();
            output.close();
        } catch ( IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery184409_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned versions, with or without a background
     * image; any other style id passes through unchanged.
     */
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if(resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if(resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds an ACTION_SEND chooser whose stream is the asset path appended to the app's
     * content-provider URI. It returns null when sharing is off or the position has no asset.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;
        if(this.canShare) {
            // The chooser is built only when a stream was attached; a cleared intent falls through
            // to the null return.
            if(this.canShare) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String assetPath = this.getPhotoAssetPath(position);
                if(assetPath != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.provider.FileAssetProvider/" + assetPath));
                }
                else {
                    shareIntent = null;
                }
            }

            if(shareIntent != null) {
                return Intent.createChooser(shareIntent, this.getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Prefixes the gallery asset folder to the file name at this position. A negative or
     * out-of-range position, or a blank array entry, gives the empty string; for a 3-entry array,
     * position 3 gives the empty string.
     */
    private String getPhotoAssetPath(int position) {
        String[] photoFiles = this.getResources().getStringArray(R.array.Gallery184409_photo_files);
        return position >= 0 && (position < photoFiles.length) && !"".equals(photoFiles[position]) ? "Gallery184409/gallery_890386_781143_184409/" + photoFiles[position] : "";
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * True only when the shared ThemeHelper reports the "material" theme for this activity.
     */
    protected boolean isParentReachable() {
        return Gallery184409.parentChecker.isTheme(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu: group 1 sets the wallpaper and group
     * 3 shares. Group 2 is consumed with no action, and any other group goes to super. Groups 1 to
     * 3 return true even when their flag blocks the action.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int currentItem = this.pager.getCurrentItem();
        if(currentItem != -1) {
            switch(item.getGroupId()) {
                case 1: {
                    if(this.canSetWallpaper) {
                        this.checkStoragePermissionAndSet();
                    }
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    if(this.canShare) {
                        Intent shareIntent = this.createShareIntent(currentItem);
                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                            break;
                        }
                    }

                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The order matters here. captionsVisible and captionStore must be set before the adapter
     * exists, because getItem reads both when it builds pages.
     */
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.setToolbarTitle(R.string.Gallery184409_activity_title);
        // A saved state with no "CaptionState" key shows captions; with no saved state at all, the
        // default flag decides.
        this.captionsVisible = savedState != null ? savedState.getBoolean("CaptionState", true) : this.captionsEnabledByDefault;
        this.captionStore = PhotoCaptionStore.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(this.wallpaperChangedReceiver, filter);
        this.photoAdapter = new Gallery184409.PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // Converts a 16dp gap between pages to pixels for this screen; at density 2.0 that is 32
        // pixels.
        this.pager.setPageMargin(((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, this.getResources().getDisplayMetrics())));
        this.pager.setAdapter(this.photoAdapter);
        this.pager.setOnPageChangeListener(this);
        if(this.useIntentIndex) {
            Bundle extras = this.getIntent().getExtras();
            // A missing extras bundle or a missing key both give -1, which leaves the pager on its
            // first page.
            int startIndex = extras != null ? extras.getInt("index_position", -1) : -1;
            if(startIndex != -1) {
                this.pager.setCurrentItem(startIndex, false);
            }
        }
        // Loads a banner ad into the contentAdLayout container from the photo_main layout.
        AdBannerLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
    }

    /**
     * All items share item id 0, so the group id is the only thing that identifies the action in
     * onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(this.canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // The captions toggle is removed when captions are off by default, and the wallpaper item
        // is removed when wallpapers cannot be set.
        if(menu != null) {
            if(!this.captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }

            if(!this.canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.canShare) {
            // The share item is added in code with id R.id.share, which onOptionsItemSelected
            // matches, and is shown as an always-visible toolbar icon.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Repeats the banner load from onCreate into the same container when the base class triggers a
     * delayed load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
    }

    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, using the same receiver instance.
        this.unregisterReceiver(this.wallpaperChangedReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int currentItem;
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.share: {
                this.startActivity(this.createShareIntent(this.pager.getCurrentItem()));
                break;
            }
            case R.id.set_as_wallpaper: {
                this.checkStoragePermissionAndSet();
                break;
            }
            case R.id.captions: {
                // The current page animates its caption change. Other live fragments, reached
                // through the adapter's weak references, switch without animation. Fragments
                // already collected are skipped and get the new state from getItem when they are
                // rebuilt.
                this.captionsVisible = !this.captionsVisible;
                currentItem = this.pager.getCurrentItem();
                this.updateFragmentCaptions(currentItem, this.captionsVisible, true);
                int index;
                for(index = 0; index < this.photoAdapter.getCount(); ++index) {
                    WeakReference<Fragment> ref = this.photoAdapter.fragmentRefs.get(index);
                    PhotoViewerFragment fragment = ref != null ? (PhotoViewerFragment) ref.get() : null;
                    if(index != currentItem && fragment != null) {
                        fragment.setCaptionsVisible(this.captionsVisible, false);
                    }
                }

                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    public final void onPageScrollStateChanged(int position) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        // During a swipe, two pages can be on screen: the one at position and the one to its
        // right. updateFragmentCaptions ignores position + 1 when it runs past the last page.
        this.updateFragmentCaptions(position, this.captionsVisible, false);
        this.updateFragmentCaptions(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's activeView before the caption update for the new position.
        this.pager.activeView = null;
        this.updateFragmentCaptions(position, this.captionsVisible, false);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 2: {
                // An empty results array, as with a cancelled request, sets nothing. On a grant,
                // the page current at that moment is used, which may differ from the page shown
                // when the request began.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsWallpaper(this.pager.getCurrentItem());
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedState) {
        if(savedState != null) {
            // Without the "CaptionState" key, captions default to visible.
            this.captionsVisible = savedState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedState);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Stored under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read.
            outState.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Supplies the photo_main layout, in which onCreate finds R.id.pager and
        // R.id.contentAdLayout.
        setContentView(R.layout.photo_main);
    }

    private void setAsWallpaper(int position) {
        String assetPath;
        if(this.canSetWallpaper) {
            // Before API 9, when WallpaperSupport reports no chooser support, the asset is
            // streamed straight into WallpaperManager without copying it to storage.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isChooserSupported()) {
                assetPath = this.getPhotoAssetPath(position);
                if(assetPath != "") {
                    try {
                        // The flag is raised before setStream, so the wallpaper-changed broadcast
                        // triggered by that call finds it set and shows the success toast.
                        this.wallpaperSetPending = true;
                        InputStream in = this.getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(in);
                        }
                        finally {
                            in.close();
                        }
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    catch(IOException e) {
                        this.wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            }

            if(this.canSetWallpaper) {
                assetPath = this.getPhotoAssetPath(position);
                if(assetPath != "") {
                    // canSetWallpaper is true on this path, so the copy is always saved under the
                    // "wallpaper" base name.
                    Uri imageUri = this.copyPhotoToPictures(position, this.canSetWallpaper);
                    File imageFile = new File(imageUri.getPath());
                    String absolutePath = imageFile.getAbsolutePath();
                    // Find the copied file in the media store, or register it there
                    Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{absolutePath}, null);
                    // An existing media-store row is reused as a content URI; an _ID of 57 gives
                    // EXTERNAL_CONTENT_URI with "/57" appended.
                    if(cursor != null && cursor.moveToFirst()) {
                        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID))));
                    }
                    else if(imageFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.DATA, absolutePath);
                        // Registers the file by its DATA path, and the returned content URI is
                        // what the chooser receives.
                        imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    else {
                        imageUri = null;
                    }
                    if(cursor != null) {
                        cursor.close();
                    }

                    if(imageUri != null) {
                        Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        attachIntent.setDataAndType(imageUri, "image/*");
                        attachIntent.putExtra("mimeType", "image/*");
                        // These flags grant the receiving app read and write access to the URI.
                        attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(attachIntent, this.getString(R.string.set_as_chooser_title));
                        // NEW_TASK lets the chosen app start in its own task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.getActivityTitleForAnalytics();
                        try
                        {
                            this.startActivity(chooser);
                        }
                        catch(ActivityNotFoundException e)
                        {
                            // When no activity can handle the chooser, WallpaperSupport's fallback
                            // chooser is shown if it has one. Otherwise the code below sets the
                            // wallpaper directly.
                            if(WallpaperSupport.hasFallbackChooser()) {
                                WallpaperSupport.showFallbackChooser(this);
                                return;
                            }

                            // No app handles the chooser: set the wallpaper directly
                            try {
                                if(assetPath != "") {
                                    try {
                                        // Same flag handling as the older-version path: raised
                                        // before setStream, and cleared with an error toast if
                                        // reading the asset fails.
                                        this.wallpaperSetPending = true;
                                        InputStream in = this.getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(in);
                                        }
                                        finally {
                                            in.close();
                                        }
                                        this.getActivityTitleForAnalytics();
                                    }
                                    catch(IOException ioError) {
                                        this.wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch(NullPointerException npe) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Negative and past-the-end positions are ignored. instantiateItem returns the existing
     * fragment for that position, or builds one through getItem, and the adapter override also
     * refreshes fragmentRefs.
     */
    private void updateFragmentCaptions(int position, boolean visible, boolean animate) {
        if(position >= 0) {
            if(position >= this.photoAdapter.getCount()) {
                return;
            }

            PhotoViewerFragment fragment = (PhotoViewerFragment)this.photoAdapter.instantiateItem(this.pager, position);
            if(fragment == null) {
                return;
            }

            fragment.setCaptionsVisible(visible, animate);
        }
    }

    private final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The flag check keeps wallpaper changes made by other apps, or through the chooser,
            // from showing the toast. Clearing it makes the toast appear once per direct set.
            if (Gallery184409.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery184409.this.wallpaperSetPending = false;
            }
        }


    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and saves their state. fragmentRefs
     * maps each position to a weak reference, so the activity can reach live fragments without
     * keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference but keeps the map entry; readers treat a null get() as a
            // destroyed page.
            WeakReference<Fragment> ref = this.fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        public final int getCount() {
            // The page count is the length of the file array. getItem indexes the titles and
            // captions arrays by the same position, so they must be at least as long.
            return Gallery184409.this.getResources().getStringArray(R.array.Gallery184409_photo_files).length;
        }

        public final Fragment getItem(int position) {
            Fragment fragment;
            Resources res = Gallery184409.this.getResources();
            if (res == null) {
                fragment = null;
            } else {
                String[] photoFiles = res.getStringArray(R.array.Gallery184409_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery184409_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery184409_photo_captions);
                // Null resources or a null array make getItem return null instead of a fragment.
                if (photoFiles == null || photoTitles == null || photoCaptions == null) {
                    fragment = null;
                } else {
                    // The current captionsVisible value is passed in, so pages rebuilt after a
                    // toggle start in the current caption state.
                    fragment = PhotoViewerFragment.newInstance("Gallery184409/gallery_890386_781143_184409/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery184409.this.captionsVisible, Gallery184409.this.captionStore);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The result is cast to PhotoViewerFragment, so every page that getItem builds must be
            // that type.
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) result;
                WeakReference<Fragment> oldRef = this.fragmentRefs.get(position);
                if (oldRef != null) {
                    // The old reference for this position is cleared before a new one replaces it,
                    // so only the latest fragment is tracked.
                    oldRef.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return result;
        }

    }

}
