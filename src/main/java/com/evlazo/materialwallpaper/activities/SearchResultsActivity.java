/*
 * Turns a search intent into a slide viewer over the provider's search uri, with the query text as
 * its "q" parameter, then finishes; an intent with any other action only finishes.
 */
package com.evlazo.materialwallpaper.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.evlazo.materialwallpaper.content.EmoticonosProvider;

/**
 * The searchable activity: shows the images matching the query in the slide viewer.
 */
public class SearchResultsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Intent slides = new Intent(this, ActivitySlideImage.class);
            slides.putExtra("uri", EmoticonosProvider.searchUri.buildUpon()
                    .appendQueryParameter("q", intent.getStringExtra(SearchManager.QUERY)).build());
            startActivity(slides);
        }
        // Finishing in both branches keeps this activity out of the back stack.
        finish();
    }
}
