/*
 * Background task that records a favourite toggle for one image. sendVote, run from
 * doInBackground, first sends the image id to a remote HTTP endpoint, then rewrites the local vote
 * count and fav flag through EmoticonosProvider in a single batch. The download result is ignored,
 * so the local update happens whether or not the request succeeded.
 */
package com.evlazo.materialwallpaper.c;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.evlazo.materialwallpaper.content.EmoticonosProvider;

import java.util.ArrayList;

public final class VoteTask extends AsyncTask {

    private static final Uri votesUrl = Uri.parse("http://votes.example/actualizar-votos.php");
    private final Context context;
    private final long imageId;
    private final int votes;
    private final boolean favorite;

    public VoteTask(Context context, long imageId, int votes, boolean favorite) {
        this.context = context;
        this.imageId = imageId;
        this.votes = votes;
        this.favorite = favorite;
    }

    /**
     * The network call comes first and the local batch second, so the local data changes only
     * after the request has finished or failed.
     */
    private Void sendVote() {
        // The request carries id and inc: imageId 42 with favorite true gives id=42&inc=0, and
        // with favorite false gives id=42&inc=1.
        Uri uri = votesUrl.buildUpon()
                .appendQueryParameter("id", String.valueOf(imageId))
                .appendQueryParameter("inc", String.valueOf(favorite ? 0 : 1))
                .build();
        NetworkHelper.downloadString(uri.toString());

        // A favourite adds one vote and an unfavourite removes one, with a floor of zero: votes 5
        // with favorite true gives 6, and votes 0 with favorite false gives max(0, -1) = 0.
        int newVotes = Math.max(0, votes + (favorite ? 1 : -1));
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(3);
        // The Votes row is replaced by a delete on votes/<id> followed by an insert, because Votes
        // has no unique imgid and the provider's update has no votes route.
        ops.add(ContentProviderOperation
                .newDelete(Uri.withAppendedPath(EmoticonosProvider.votesUri, String.valueOf(imageId))).build());
        ContentValues cv = new ContentValues();
        cv.put("imgid", imageId);
        cv.put("votes", newVotes);
        ops.add(ContentProviderOperation.newInsert(EmoticonosProvider.votesUri).withValues(cv).build());
        cv = new ContentValues();
        // The boolean is stored as 1 or 0, which is what the provider's fav=1 filter matches.
        cv.put("fav", favorite);
        ops.add(ContentProviderOperation
                .newUpdate(ContentUris.withAppendedId(EmoticonosProvider.imgUri, imageId)).withValues(cv).build());
        // The provider runs the three operations in one transaction. Any exception is swallowed,
        // so a failed batch only leaves the old values in place.
        try {
            context.getContentResolver().applyBatch(EmoticonosProvider.AUTHORITY, ops);
            context.getContentResolver().notifyChange(EmoticonosProvider.contentUri, null);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The task parameters are ignored, and the result is always null.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        return sendVote();
    }
}
