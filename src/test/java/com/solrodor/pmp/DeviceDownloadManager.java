package com.solrodor.pmp;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The device's download manager in the tests: Robolectric's, whose rows also answer their sizes
 * as numbers and the file the download was stored in, as a device's do.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {
	/** Where the device stored the finished downloads. */
	public static String storedFile;

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		Cursor requests = super.query(query);
		MatrixCursor rows = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
				DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
				DownloadManager.COLUMN_LOCAL_FILENAME });
		while (requests.moveToNext()) {
			ShadowRequest request = Shadow.extract(getRequest(requests.getLong(requests.getColumnIndex(DownloadManager.COLUMN_ID))));
			rows.addRow(new Object[] { request.getId(), request.getStatus(), request.getTotalSize(), request.getBytesSoFar(),
					request.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? storedFile : null });
		}
		return rows;
	}
}
