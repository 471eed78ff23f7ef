/*
 * Builds a ListView in code, with no layout file, from two parallel arrays: title string resources
 * and gallery activity classes. A tap at position i starts GALLERIES[i] under TITLES[i], so both
 * arrays must keep the same length and order.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the six galleries by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {
    private static final Class<?>[] GALLERIES = {Gallery184408.class, Gallery184409.class,
            Gallery184410.class, Gallery184411.class, Gallery184412.class, Gallery184413.class};
    private static final int[] TITLES = {R.string.Gallery184408_activity_title,
            R.string.Gallery184409_activity_title, R.string.Gallery184410_activity_title,
            R.string.Gallery184411_activity_title, R.string.Gallery184412_activity_title,
            R.string.Gallery184413_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resource ids are turned into strings once, because ArrayAdapter shows each item's
        // toString.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes both arrays: tapping the third row opens Gallery184410, listed
                // under its own title.
                startActivity(new Intent(MainActivity.this, GALLERIES[position]));
            }
        });
        setContentView(list);
    }
}
