package com.valrotec.playlist;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for Android's download service: Robolectric's DownloadManager only records requests.
 * This one also fetches each queued request into its destination, marks it successful (failed,
 * with its size unknown, when the fetch fails) and broadcasts ACTION_DOWNLOAD_COMPLETE with its
 * id. Its cursors answer getInt for the size columns too, as the service's do.
 */
@Implements(DownloadManager.class)
public class DownloadService extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = Shadow.extract(request);
        // Unlike Android's DownloadManager, which fetches in the background, this fetches and
        // broadcasts within enqueue, before the id is returned.
        try (InputStream input = new URL(shadow.getUri().toString()).openStream()) {
            File file = new File(shadow.getDestination().getPath());
            file.getParentFile().mkdirs();
            long size = Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            shadow.setTotalSize(size);
            shadow.setBytesSoFar(size);
            shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            shadow.setTotalSize(-1);
            shadow.setStatus(DownloadManager.STATUS_FAILED);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
            }
        };
    }
}
