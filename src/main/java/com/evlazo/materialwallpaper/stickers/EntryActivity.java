/*
 * Sets up Fresco once per process, lists the files in the sticker assets folder and shows one
 * Sticker per file name in a four-column grid. The cell size is the screen width split into four,
 * and an eighth of that is passed to the adapter as a second size. Fresco is set up before
 * setContentView, because the layout inflates its views.
 */
package com.evlazo.materialwallpaper.stickers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.mundoapp.emoticonos.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker pack, the files in assets/stickers, as a grid.
 */
public class EntryActivity extends AppCompatActivity {

    private static final int COLUMNS = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco must be set up before a SimpleDraweeView is inflated. Buffer memory chunks keep
        // it off the native memory of its own libraries.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(getApplicationContext(), ImagePipelineConfig.newBuilder(getApplicationContext())
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        }
        setContentView(R.layout.activity_entry);

        List<Sticker> stickers = new ArrayList<>();
        // If the folder can't be listed, the stack trace is printed and the grid shows whatever
        // was read before the failure, possibly nothing.
        try {
            for (String fileName : getAssets().list(StickerUris.FOLDER)) {
                stickers.add(new Sticker(fileName));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // For example, a screen 1080 pixels wide gives 270-pixel cells and 33 for the second size,
        // because both divisions are on ints.
        int imageSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        RecyclerView grid = findViewById(R.id.sticker_grid);
        grid.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        grid.setAdapter(new StickerAdapter(getLayoutInflater(), imageSize, imageSize / 8, new StickerPack(stickers)));
    }
}
