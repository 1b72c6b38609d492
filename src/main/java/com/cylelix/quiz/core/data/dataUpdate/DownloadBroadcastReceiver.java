/*
 * Listens for the platform download-complete broadcast and looks up the finished download in
 * DownloadManager by its id on a background thread. It then republishes the outcome on the default
 * EventBus. A successful download becomes a downloaded-file event with the id, source URI and
 * local file name. Any other outcome becomes a failed-download event with the id and source URI.
 */
package com.cylelix.quiz.core.data.dataUpdate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.cylelix.quiz.core.events.DownloadEvent;

import de.greenrobot.event.EventBus;

public class DownloadBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // onReceive runs on the main thread, so the DownloadManager query is moved into an
        // AsyncTask; the context and intent are captured as finals for it.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                checkDownloadedFile(context, intent);
                return null;
            }
        }.execute();
    }

    private void checkDownloadedFile(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
        {
            // A missing extra gives the default 0, which is treated as no download and skipped.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (downloadId != 0)
            {
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
                // If the download has no row left, nothing is posted and the cursor is still
                // closed below.
                if (cursor.moveToFirst())
                {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String fileURI = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    if(status == DownloadManager.STATUS_SUCCESSFUL)
                    {
                        String localFileURI = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        Log.d(getClass().getSimpleName(), "File <"+ fileURI + "> downloaded  to <" + localFileURI + ">");
                        EventBus.getDefault().post(DownloadEvent.fileDownloadedEvent(downloadId, fileURI, localFileURI));
                    }
                    else
                    {
                        // Any status other than successful is reported as a failure; the reason
                        // column is only logged, not passed on.
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        Log.d(getClass().getSimpleName(), "Download not correct, status [" + status + "] reason [" + reason + "] ==> " + fileURI);
                        EventBus.getDefault().post(DownloadEvent.fileDownloadDidFailEvent(downloadId, fileURI));
                    }
                }
                cursor.close();
            }
        }
    }
}
