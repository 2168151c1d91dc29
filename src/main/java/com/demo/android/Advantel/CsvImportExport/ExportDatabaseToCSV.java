package com.demo.android.Advantel.CsvImportExport;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.demo.android.Advantel.Core.DBManager;
import com.demo.android.Advantel.Core.Utils;

import java.io.File;

/**
 * Writes the database into a file on external storage.
 * An empty file name means the name Utils.getExportFilename() gives.
 */
public class ExportDatabaseToCSV extends AsyncTask<Void, Void, Boolean> {
	private final DBManager dbManager;
	private final String fileName;

	public ExportDatabaseToCSV(Context context, String fileName) {
		this.dbManager = new DBManager(context);
		this.fileName = fileName;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File file = new File(Environment.getExternalStorageDirectory(),
				fileName.length() > 0 ? fileName : Utils.getExportFilename());
		boolean success = false;
		try {
			dbManager.open();
			success = dbManager.exportDBtoFile(file.getAbsolutePath());
		} catch (Exception ex) {
			Log.e("[Advantel]", "Exception raised on export to file: " + ex.getMessage());
		} finally {
			dbManager.close();
		}
		Log.i("[Advantel]", (success ? "Exported the database to " : "Could not export the database to ") + file);
		return success;
	}
}
