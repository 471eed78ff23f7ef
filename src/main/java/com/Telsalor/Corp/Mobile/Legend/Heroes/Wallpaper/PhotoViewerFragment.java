/*
 * Builds one gallery page from its argument bundle and keeps caption visibility in
 * PhotoCaptionStore, keyed by asset path, so the store, not the bundle, decides what a re-created
 * page shows. newInstance records the starting visibility in the store, and onCreateView reads it
 * back and applies it to the caption panel. setCaptionsVisible writes the store first and then
 * updates the panel, fading it when asked to and only when the state really changes. The panel
 * reference is held only between onCreateView and onDestroyView.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One gallery page: the asset photo, loaded through Glide, with its title and caption. Everything
 * it shows comes from its arguments, so the state adapter can re-create it.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    private PhotoCaptionStore captionStore;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
            boolean captionsVisible, PhotoCaptionStore captionStore) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        // Set directly on the new object; a fragment the framework re-creates from its arguments
        // lacks this field, and onCreate covers that case.
        fragment.captionStore = captionStore;
        // Overwrites any value the store already had for this path, so a new page starts with the
        // state it is given.
        captionStore.setCaptionsVisible(assetPath, captionsVisible);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (captionStore == null) {
            // Re-created from its arguments: the store is the app's single one.
            captionStore = PhotoCaptionStore.getInstance(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String assetPath = args.getString(ARG_ASSET_PATH);
        View view = inflater.inflate(R.layout.photo_viewer_page, container, false);

        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        Glide.with(this).load("file:///android_asset/" + assetPath).into(photo);
        // The galleries build the long-press menu in onCreateContextMenu.
        registerForContextMenu(photo);

        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        // The store's entry wins, and the argument is used only when the store has none for this
        // path.
        boolean visible = captionStore.isCaptionsVisible(assetPath,
                args.getBoolean(ARG_CAPTIONS_VISIBLE));
        captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that setCaptionsVisible leaves alone a view that is gone while the fragment
        // itself stays in the adapter.
        captionPanel = null;
    }

    public void setCaptionsVisible(boolean visible, boolean animate) {
        // The store is written before the view check, so the new state holds even when there is no
        // view to update.
        captionStore.setCaptionsVisible(getArguments().getString(ARG_ASSET_PATH), visible);
        if (captionPanel == null) {
            // No view yet: onCreateView takes the state from the store.
            return;
        }
        int visibility = visible ? View.VISIBLE : View.GONE;
        // Only a real change is animated; hiding a panel that is already hidden, for example,
        // skips the fade.
        if (animate && captionPanel.getVisibility() != visibility) {
            AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            // The fade lasts the platform's short animation time.
            fade.setDuration(captionPanel.getResources().getInteger(android.R.integer.config_shortAnimTime));
            captionPanel.startAnimation(fade);
        }
        captionPanel.setVisibility(visibility);
    }
}
