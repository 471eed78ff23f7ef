package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

public class Gallery184412
extends AndromoActivity implements ViewPager.OnPageChangeListener {


    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int pendingIndex = -1;

    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();
    private boolean useIndexExtra = false;
    private boolean canSetWallpaper = !DeviceFeatures.isWallpaperDisabled();
    private boolean canShare = false;
    private boolean showCaptions = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    private boolean wallpaperPending = false;
    private boolean captionsOn = showCaptions;
    private PhotoCaptionStore captionStore = null;
    private int permissionRequestCode;

    private Uri copyPhotoToPictures(int n, boolean bl) {
        String string = this.getPhotoPath(n);
        File file = null;
        if (string != "") {
            Uri uri = Uri.parse((String)string);
            if (uri != null) {
                String string2 = uri.getLastPathSegment();
                String string3 = WallpaperSupport.fileExtension(string2);
                // For a wallpaper copy, the base name becomes "wallpaper" but the asset's
                // extension is kept. For example, ".../photo.png" is saved as "wallpaper.png",
                // then "wallpaper1.png" and so on.
                if (bl) {
                    if (string2 != null && !"".equals((Object)string2)) {
                        string3 = WallpaperSupport.fileExtension(string2);
                        string2 = "wallpaper";
                    } else {
                        string2 = "wallpaper";
                        string3 = ".jpg";
                    }
                } else if (string2 == null || "".equals((Object)string2)) {
                    string2 = "image";
                    string3 = ".jpg";
                }
                // From API 8 the public Pictures directory is used; on older builds the same path
                // is built by hand. Both resolve to the same album folder.
                File file2 = Build.VERSION.SDK_INT >= 8 ? new File(Environment.getExternalStoragePublicDirectory((String)Environment.DIRECTORY_PICTURES), File.separator + "Mobile Legend Heroes Wallpaper") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Mobile Legend Heroes Wallpaper");
                if (!file2.exists()) {
                    file2.mkdirs();
                }
                String fileUrl = null;
                String string4 = file2.getAbsolutePath();
                if (string4 != null) {
                    fileUrl = Gallery184412.uniqueFileUrl(string4, string2, string3);
                }
                Uri uri3 = null;
                if (fileUrl != null) {
                    uri3 = Uri.parse(fileUrl);
                    file = null;
                    if (uri3 != null) {
                        file = new File(uri3.getPath());
                    }
                }
                // The target URI is returned even if the copy throws; a partial copy is deleted, so
                // the file may not exist. Callers must check the file before using it.
                if (file != null) {
                    try {
                        AssetFileDescriptor assetFileDescriptor = this.getResources().getAssets().openFd(string);
                        Gallery184412.copyAsset(assetFileDescriptor, file);
                        // The media scanner broadcast is asynchronous. If the scan has not
                        // finished, the MediaStore query in applyWallpaper finds no row, and that
                        // method inserts one itself.
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri3);
                        this.sendBroadcast(intent);
                        return uri3;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        file.delete();
                        Toast.makeText((Context)this, (int)R.string.failed_to_set_wallpaper, (int)1).show();
                        return uri3;
                    }
                }
                return uri3;
            }
        }
        return null;
    }

    // Appends a counter to the base name until no file with that name exists in the directory.
    private static String uniqueFileUrl(String string, String string2, String string3) {
        String fileName = string2 + string3;
        int n = 0;
        File file = new File(string, fileName);
        while (file.exists()) {
            fileName = string2 + ++n + string3;
            file = new File(string, fileName);
        }
        return "file://" + string + File.separator + fileName;
    }

    private void setWallpaper() {
        // The request code must stay 2, because onRequestPermissionsResult only acts on that code.
        this.permissionRequestCode = 2;
        // A non-zero result means the permission is not PERMISSION_GRANTED (0).
        if (ContextCompat.checkSelfPermission((Context)this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String photoPermissionReq = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        switch (n) {
                            default: {
                                return;
                            }
                            // -1 is DialogInterface.BUTTON_POSITIVE. The same listener serves both
                            // buttons, so only the positive one requests the permission.
                            case -1: 
                        }
                        ActivityCompat.requestPermissions(Gallery184412.this, (String[])new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, (int)Gallery184412.this.permissionRequestCode);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder((Context)this).setMessage(photoPermissionReq).setPositiveButton(17039370, onClickListener).setNegativeButton(17039360, onClickListener).create().show();
                return;
            }
            ActivityCompat.requestPermissions(this, (String[])new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, (int)2);
            return;
        }
        this.applyWallpaper(this.pager.getCurrentItem());
    }

    private void updateFragment(int n, boolean bl, boolean bl2) {
        PhotoViewerFragment photoViewerFragment;
        // The range check lets callers pass n + 1 past the last page safely. instantiateItem
        // returns the page's existing fragment when there is one.
        if (n >= 0 && n < this.adapter.getCount() && (photoViewerFragment = (PhotoViewerFragment)this.adapter.instantiateItem((ViewGroup)this.pager, n)) != null) {
            photoViewerFragment.setCaptionsVisible(bl, bl2);
        }
    }

    // Copies the asset to the file; any I/O error is printed and rethrown after the streams are closed.
    private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        BufferedOutputStream bufferedOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            // The copy goes through a fixed 8192-byte buffer, writing only the n bytes each read
            // returns.
            byte[] arrby = new byte[8192];
            bufferedInputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            int n;
            while ((n = bufferedInputStream.read(arrby)) != -1) {
                bufferedOutputStream.write(arrby, 0, n);
            }
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            throw iOException;
        }
        finally {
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

    private Intent buildShareIntent(int n) {
        // When canShare is false, this always returns null.
        if (this.canShare) {
            Intent intent;
            if (this.canShare) {
                intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                String string = this.getPhotoPath(n);
                if (string != "") {
                    // The stream URI is the provider authority followed by the asset path.
                    Uri uri = Uri.parse((String)("content://com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.provider.FileAssetProvider/" + string));
                    intent.putExtra("android.intent.extra.STREAM", uri);
                } else {
                    intent = null;
                }
            } else {
                intent = null;
            }
            if (intent != null) {
                return Intent.createChooser((Intent)intent, (CharSequence)this.getString(R.string.share_using));
            }
        }
        return null;
    }

    private String getPhotoPath(int n) {
        String[] arrstring = this.getResources().getStringArray(R.array.Gallery184412_photo_files);
        // Out-of-range indexes and empty entries yield "".
        if (n >= 0 && n < arrstring.length && !"".equals(arrstring[n])) {
            // This prefix must match the one used in PhotoPagerAdapter.getItem, so that share and
            // wallpaper paths name the same asset as the page shown.
            return "Gallery184412/gallery_890386_781143_184412/" + arrstring[n];
        }
        return "";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDetailOverridesResId() {
        int n = super.getDetailOverridesResId();
        // Unpinned detail styles are swapped for their pinned counterparts. Any other style is
        // returned unchanged.
        if (n == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (n == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return n;
    }

    private void applyWallpaper(int n) {
        if (!this.canSetWallpaper) {
            return;
        }
        // Below API 9, and when no chooser is supported, the asset stream is set directly as the
        // wallpaper without copying it to storage.
        if (Build.VERSION.SDK_INT < 9 && !WallpaperSupport.isChooserSupported()) {
            String string = this.getPhotoPath(n);
            if (string != "") {
                try {
                    // The flag is raised before setStream so that the WALLPAPER_CHANGED broadcast
                    // this call triggers finds it set and shows the success toast. It is lowered
                    // again on failure so that a later change made elsewhere does not show that
                    // toast.
                    this.wallpaperPending = true;
                    InputStream inputStream = this.getResources().getAssets().open(string);
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance((Context)this);
                    try {
                        wallpaperManager.setStream(inputStream);
                    }
                    finally {
                        inputStream.close();
                    }
                    this.getActivityTitleForAnalytics();
                    return;
                }
                catch (IOException iOException) {
                    this.wallpaperPending = false;
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText((Context)this, (int)R.string.failed_to_set_wallpaper, (int)1).show();
                    return;
                }
            }
            return;
        }
        block6 : {
            if (!this.canSetWallpaper) break block6;
            String string = this.getPhotoPath(n);
            if (string != "") {
                Uri uri = this.copyPhotoToPictures(n, this.canSetWallpaper);
                File file = new File(uri.getPath());
                String string3 = file.getAbsolutePath();
                Uri uri2 = null;
                // Looks up the copied file's MediaStore row by absolute path ("_data") to reuse
                // its content id. Only when no row exists and the file is on disk is a new row
                // inserted, so a failed copy never gets a row.
                Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (String[])new String[]{"_id"}, "_data=? ", (String[])new String[]{string3}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int n2 = cursor.getInt(cursor.getColumnIndex("_id"));
                    uri2 = Uri.withAppendedPath((Uri)MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (String)String.valueOf(n2));
                } else if (file.exists()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_data", string3);
                    uri2 = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (uri2 != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(uri2, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // 3 is FLAG_GRANT_READ_URI_PERMISSION | FLAG_GRANT_WRITE_URI_PERMISSION (1 |
                    // 2), so the chosen app can open the content URI.
                    intent.addFlags(3);
                    Intent intent2 = Intent.createChooser((Intent)intent, (CharSequence)this.getString(R.string.set_as_chooser_title));
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK (0x10000000).
                    intent2.addFlags(268435456);
                    this.getActivityTitleForAnalytics();
                    try {
                        this.startActivity(intent2);
                    }
                    catch (ActivityNotFoundException activityNotFoundException) {
                        // Fallback order when no app handles ATTACH_DATA: the alternative handler
                        // first, otherwise the asset is written directly through WallpaperManager.
                        if (WallpaperSupport.hasFallbackChooser()) {
                            WallpaperSupport.showFallbackChooser(this);
                        } else {
                            try {
                                if (string != "") {
                                    try {
                                        this.wallpaperPending = true;
                                        InputStream inputStream = this.getResources().getAssets().open(string);
                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance((Context)this);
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
                                        Toast.makeText((Context)this, (int)R.string.failed_to_set_wallpaper, (int)1).show();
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
        return helper.isTheme((Context)this, "material");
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        int n = this.pager.getCurrentItem();
        // -1 is treated as no current page and left to the superclass.
        if (n == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group ids 1 and 3 match the groups added in onCreateContextMenu. Group 2 is consumed
        // with no action.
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
                    Intent intent = this.buildShareIntent(n);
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
        PhotoCaptionStore photoCaptionStore;
        IntentFilter intentFilter;
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Gallery184412_activity_title);
        // A saved state wins, and a missing key counts as true. On a fresh start, the showCaptions
        // default applies.
        boolean bl = bundle != null ? bundle.getBoolean("CaptionState", true) : this.showCaptions;
        this.captionsOn = bl;
        this.captionStore = photoCaptionStore = PhotoCaptionStore.getInstance((Context)this);
        // Registered here and unregistered in onDestroy. Both calls must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        this.registerReceiver(this.wallpaperReceiver, intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
        this.adapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // Unit 1 is COMPLEX_UNIT_DIP, so the margin is 16 dp. At a display density of 2.0, that is
        // 32 px.
        this.pager.setPageMargin((int)TypedValue.applyDimension((int)1, (float)16.0f, this.getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener((ViewPager.OnPageChangeListener)this);
        // Since useIndexExtra is false, the "index_position" extra is ignored and the pager opens
        // at page 0. A value of -1 means no index was given.
        if (this.useIndexExtra) {
            Bundle bundle2 = this.getIntent().getExtras();
            int n = -1;
            if (bundle2 != null) {
                n = bundle2.getInt("index_position", -1);
            }
            if (n != -1) {
                boolean bl2 = false;
                this.pager.setCurrentItem(n, bl2);
            }
        }
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadAd(this, linearLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.canSetWallpaper) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.canShare) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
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
        // The current page's caption is updated with animation. The other live pages are updated
        // without it, and the loop skips the current page so that it is not set twice.
        this.captionsOn = !this.captionsOn;
        int n = this.pager.getCurrentItem();
        this.updateFragment(n, this.captionsOn, true);
        for (int i = 0; i < this.adapter.getCount(); ++i) {
            PhotoPagerAdapter photoPagerAdapter = this.adapter;
            Fragment fragment = null;
            // Pages never instantiated, or already destroyed and collected, yield null and are
            // skipped. They read captionsOn when getItem creates them.
            WeakReference<Fragment> weakReference = photoPagerAdapter.fragments.get(i);
            if (weakReference != null) {
                fragment = weakReference.get();
            }
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)fragment;
            if (i != n && photoViewerFragment != null) {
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
    public void onRequestPermissionsResult(int n, String[] arrstring, int[] arrn) {
        if (n != 2) {
            super.onRequestPermissionsResult(n, arrstring, arrn);
            return;
        }
        // An empty result array means the request was interrupted, and nothing is applied.
        // Otherwise the wallpaper is applied only when the first result is PERMISSION_GRANTED (0).
        if (arrn.length > 0 && arrn[0] == 0) {
            this.applyWallpaper(this.pager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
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
    public void onPageScrollStateChanged(int n) {
    }

    @Override
    public void onPageScrolled(int n, float f, int n2) {
        // Refreshes the caption state of page n and of the following page, since both can be on
        // screen at once.
        this.updateFragment(n, this.captionsOn, false);
        this.updateFragment(n + 1, this.captionsOn, false);
    }

    @Override
    public void onPageSelected(int n) {
        // The pager's activeView is cleared before page n's caption is refreshed.
        this.pager.activeView = null;
        this.updateFragment(n, this.captionsOn, false);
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
     * The adapter tracks live fragments by position through weak references, so that a caption
     * toggle can reach them without keeping destroyed fragments in memory.
     */
    public final class PhotoPagerAdapter
    extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int n, Object object) {
            super.destroyItem(viewGroup, n, object);
            // Only the reference is cleared; the map entry stays and yields null afterwards.
            WeakReference weakReference = this.fragments.get((Object)n);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the files array.
            return Gallery184412.this.getResources().getStringArray(R.array.Gallery184412_photo_files).length;
        }

        @Override
        public final Fragment getItem(int n) {
            Resources resources = Gallery184412.this.getResources();
            if (resources != null) {
                String[] arrstring = resources.getStringArray(R.array.Gallery184412_photo_files);
                String[] arrstring2 = resources.getStringArray(R.array.Gallery184412_photo_titles);
                String[] arrstring3 = resources.getStringArray(R.array.Gallery184412_photo_captions);
                if (arrstring != null && arrstring2 != null && arrstring3 != null) {
                    // The titles and captions arrays are indexed in parallel with the files array.
                    // Each must have at least getCount() entries, or this throws
                    // ArrayIndexOutOfBoundsException.
                    return PhotoViewerFragment.newInstance("Gallery184412/gallery_890386_781143_184412/" + arrstring[n], arrstring2[n], arrstring3[n], Gallery184412.this.captionsOn, Gallery184412.this.captionStore);
                }
                return null;
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int n) {
            Object object = super.instantiateItem(viewGroup, n);
            if (object != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)object;
                // Any stale reference for this position is cleared, then replaced with the
                // fragment now in use.
                WeakReference weakReference = this.fragments.get((Object)n);
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragments.put(n, new WeakReference<>((Fragment)photoViewerFragment));
            }
            return object;
        }
    }

    private final class WallpaperChangedReceiver
    extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The toast appears only for a change this activity started. Wallpaper changes made
            // elsewhere arrive with the flag down and are ignored.
            if (Gallery184412.this.wallpaperPending) {
                Toast.makeText((Context)context, (int)R.string.wallpaper_set_successfully, (int)1).show();
                Gallery184412.this.wallpaperPending = false;
            }
        }
    }

}
