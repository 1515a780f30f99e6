/*
 * Stores scan and create history in a local SQLite table and returns it as HistoricalResult lists,
 * through a process-wide singleton. HistoryManager wraps a private HistoryDataSource, which builds
 * SQL selections and runs them through HistoryOpenHelper. Rows are read into Code holders, then
 * re-parsed with ZXing into HistoricalResult objects. open(Context) must be called first; until
 * then each public method skips the database and returns null, false or nothing. Rows are saved,
 * unsaved and deleted by their millisecond timestamp, and list queries return the newest entries
 * first.
 */
package uk.co.fenlafen.android.kiji.qtk.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import java.util.ArrayList;
import java.util.Date;

import uk.co.fenlafen.android.kiji.qtk.result.ResultsActivity.ResultSource;

/**
 * Class to handle the history list.
 */
public class HistoryManager {

    private static final String TAG = "HistoryManager";

    /**
     * Created lazily by getInstance and shared by all callers; it holds no database until open is
     * called.
     */
    private static HistoryManager instance = null;

    /**
     * Row snapshot read straight from a cursor before its text is re-parsed into a
     * HistoricalResult; the saved flag is not kept.
     */
    private class Code {
        private long mId;
        private String mText;
        private long mTimestamp;
        private String mSource;

        public Code(long id, String text, long timestamp, String source) {
            mId = id;
            mText = text;
            mTimestamp = timestamp;
            mSource = source;
        }

        public long getId() {
            return mId;
        }
    
        public String getText() {
            return mText;
        }

        public Date getDate() {
            // Timestamps are stored as epoch milliseconds, so they convert straight back to a
            // Date.
            return new Date(mTimestamp);
        }

        public String getSource() {
            return mSource;
        }
    }

    /**
     * The constants must stay in the same order as the projection, because cursorToCode reads
     * columns by ordinal; for example, TEXT has ordinal 1 and is the second name returned by
     * allColumns.
     */
    public enum Columns {
        ID, TEXT, TIMESTAMP, SAVED, SOURCE;

        /**
         * Maps each constant to its SQL column name; the default branch cannot be reached while
         * all five constants have cases.
         */
        public String field() {
            String value;
            switch(this) {
                case ID:
                    value = "_id";
                    break;
                case TEXT:
                    value = "text";
                    break;
                case TIMESTAMP:
                    value = "timestamp";
                    break;
                case SAVED:
                    value = "saved";
                    break;
                case SOURCE:
                    value = "source";
                    break;
                default:
                    value = "";
                    break;
            }
            return value;
        }

        public static int size() {
            return values().length;
        }

        /**
         * Builds the projection in declaration order: _id, text, timestamp, saved, source.
         */
        public static String[] allColumns() {
            int size = Columns.size();
            String[] allColumns = new String[size];
            for (int i = 0; i < size; i++) {
                allColumns[i] = values()[i].field();
            }
            return allColumns;
        }
    }

	private class HistoryOpenHelper extends SQLiteOpenHelper {

		// If the database schema changes, the version here needs to be incremented
		// so that the upgrade method gets executed leading to the drop and recreate of the
		// tables.
		private static final int DATABASE_VERSION = 2;
		private static final String DATABASE_NAME = "history.db";
		private static final String TABLE_CODE = "code";
		// Statements to create the code table
		private final String HISTORY_TABLE_CREATE =
				"CREATE TABLE " + TABLE_CODE + " (" +
				         Columns.ID.field()        + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				         Columns.TEXT.field()      + " TEXT NOT NULL, " +
				         Columns.TIMESTAMP.field() + " INTEGER NOT NULL, " +
				         Columns.SAVED.field()     + " INTEGER NOT NULL DEFAULT 0, " +
				         Columns.SOURCE.field()    + " TEXT NOT NULL" +
				");";

		/**
		 * Passing a null cursor factory selects the platform's default cursors.
		 */
		HistoryOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(HISTORY_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			// Any version change wipes the whole history, saved marks included, instead of
			// migrating rows.
			Log.w(HistoryOpenHelper.class.getName(),
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_CODE);
			onCreate(database);
		}
	} 

	/**
	 * Thin wrapper over the open database; open must run before any other method, because each one
	 * uses the database field directly.
	 */
	private class HistoryDataSource {
		private SQLiteDatabase database;
		private HistoryOpenHelper dbHelper;
	
		public HistoryDataSource(Context context) {
			dbHelper = new HistoryOpenHelper(context);
		}
	
		public void open() throws SQLException {
			// Creates or upgrades the database file on first use, and throws SQLException if it
			// cannot be opened for writing.
			database = dbHelper.getWritableDatabase();
		}
	
		public void close() {
			dbHelper.close();
		}

		public Code createCode(HistoricalResult result) {
			ContentValues values = new ContentValues();
			values.put(Columns.TEXT.field()     , result.getText());
			// The saved column is left out, so the table default of 0 makes each new row unsaved.
			values.put(Columns.TIMESTAMP.field(), result.getDate().getTime());
			values.put(Columns.SOURCE.field()   , result.getSource());
			// insert returns the new row id, or -1 on failure, and that id is used to read the
			// stored row back.
			long insertId = database.insert(HistoryOpenHelper.TABLE_CODE, null,
					values);
			// Reads the inserted row back so the returned Code carries the id the database
			// assigned.
			Cursor cursor = database.query(HistoryOpenHelper.TABLE_CODE,
					Columns.allColumns(), Columns.ID.field() + " = " + insertId, null,
					null, null, null);
			cursor.moveToFirst();
			Code newCode = cursorToCode(cursor);
			cursor.close();
			Log.v(TAG, "Code added with id: " + insertId);
			return newCode;
		}

		/**
		 * Deletes every row whose timestamp equals the date's milliseconds, so two rows stored in
		 * the same millisecond would both be removed.
		 */
		public void deleteCode(Date date) {
			long timestamp = date.getTime();
			database.delete(HistoryOpenHelper.TABLE_CODE, Columns.TIMESTAMP.field()
					+ " = " + timestamp, null);
			Log.v(TAG, "Code deleted with timestamp: " + timestamp);
		}

		public void deleteAllCodes(ResultSource resultSource) {
			// UNKNOWN works as a wildcard for every source, not as a match for rows whose source
			// is UNKNOWN.
			if (resultSource == ResultSource.UNKNOWN) {
				// Delete all history items
				database.delete(HistoryOpenHelper.TABLE_CODE, null, null);
				Log.v(TAG, "All codes deleted");
			} else {
				// Delete all history items from the specified source
				database.delete(HistoryOpenHelper.TABLE_CODE,
						Columns.SOURCE.field() + " = \"" + resultSource.toString() + "\"", null);
				Log.v(TAG, "All " + resultSource + " codes deleted");
			}
		}

        /**
         * No filter: passes an empty selection, which the query treats as having no WHERE clause.
         */
        public ArrayList<HistoricalResult> getHistory(int maxResults) {
            return getResults(maxResults);
        }

        public ArrayList<HistoricalResult> getScannedResults(int maxResults) {
            // Gallery imports count as scans, alongside camera scans.
            return getResults(maxResults, ResultSource.SCAN, ResultSource.GALLERY);
        }

        public ArrayList<HistoricalResult> getCreatedResults(int maxResults) {
            return getResults(maxResults, ResultSource.CREATE);
        }

        public ArrayList<HistoricalResult> getSavedResults(int maxResults) {
            String selection = Columns.SAVED.field() + " = 1 ";
            return getResults(selection, maxResults);
        }

        public boolean hasSavedResultsWithText(String text) {
            // sqlEscapeString quotes the text and escapes any quotes inside it, so the literal
            // stays whole in the statement; a limit of 1 is enough to learn whether any match
            // exists.
            String selection = Columns.SAVED.field() + " = 1 AND "+Columns.TEXT.field() + " = " +
                DatabaseUtils.sqlEscapeString(text);
            ArrayList<HistoricalResult> savedResults = getResults(selection, 1);
            return savedResults.size() > 0;
        }

		/**
		 * Sets the saved flag on each row whose timestamp matches the date's milliseconds.
		 */
		public void updateSaved(Date date, boolean saved) {
			ContentValues values = new ContentValues();
			values.put(Columns.SAVED.field(), (saved) ? 1 : 0);
			long timestamp = date.getTime();
			database.update(HistoryOpenHelper.TABLE_CODE, values,
					Columns.TIMESTAMP.field() + " = " + timestamp, null);
			Log.v(TAG, "Code updated with timestamp: " + timestamp);
		}

		public void updateAllSaved(boolean saved) {
			ContentValues values = new ContentValues();
			values.put(Columns.SAVED.field(), (saved) ? 1 : 0);
			database.update(HistoryOpenHelper.TABLE_CODE, values, null, null);
			Log.v(TAG, "All codes updated");
		}

        // Get results from either of the specified sources
        private ArrayList<HistoricalResult> getResults(int maxResults, ResultSource resultSource1,
                ResultSource resultSource2) {
            // The range runs from the epoch start to now, so it covers all past entries; both
            // bounds are exclusive, so a row stamped in the current millisecond is left out.
            Date fromDate = new Date(0);
            Date toDate = new Date();
            // Matches rows whose source equals either enum's toString text; the parentheses keep
            // the OR grouped when it is joined to the date range with AND.
            String sourceSelection = "(" + Columns.SOURCE.field() + " = \"" + resultSource1 + "\" OR " +
                Columns.SOURCE.field() + " = \"" + resultSource2 + "\")";
            return getResults(fromDate, toDate, maxResults, sourceSelection);
        }

        // Get results from the specified source
        private ArrayList<HistoricalResult> getResults(int maxResults, ResultSource resultSource) {
            Date fromDate = new Date(0);
            Date toDate = new Date();
            String sourceSelection = Columns.SOURCE.field() + " = \"" + resultSource + "\"";
            return getResults(fromDate, toDate, maxResults, sourceSelection);
        }

        // Get results between the given dates that match the source selection
        private ArrayList<HistoricalResult> getResults(Date fromDate, Date toDate, int maxResults,
                String sourceSelection) {
            // For fromDate 0 and toDate 1000 this gives "timestamp > 0 AND timestamp < 1000 AND "
            // followed by the source clause.
            String selection = Columns.TIMESTAMP.field() + " > " + fromDate.getTime()
                + " AND " + Columns.TIMESTAMP.field() + " < " + toDate.getTime()
                + " AND " + sourceSelection;
            return getResults(selection, maxResults);
        }

        private ArrayList<HistoricalResult> getResults(int maxResults) {
            return getResults("", maxResults);
        }

        private ArrayList<HistoricalResult> getResults(String selectionStr, int maxResults) {
            ArrayList<HistoricalResult> resultList = new ArrayList<HistoricalResult>();
            // The LIMIT is appended to the ORDER BY argument because this query overload has no
            // separate limit parameter; with maxResults 1, only the newest matching row comes
            // back.
            Cursor cursor = database.query(HistoryOpenHelper.TABLE_CODE,
                    Columns.allColumns(), selectionStr, null, null, null,
                    Columns.TIMESTAMP.field() + " DESC" + " LIMIT " + maxResults);
            // On an empty result the cursor counts as after the last row, so the loop never runs
            // and an empty list is returned.
            cursor.moveToFirst();
            Code currentCode;
            while (!cursor.isAfterLast()) {
                currentCode = cursorToCode(cursor);
                // Each row becomes one list entry in query order; a null from codeToResult is
                // added as it is.
                resultList.add(codeToResult(currentCode));
                cursor.moveToNext();
            }
            // Make sure to close the cursor
            cursor.close();
            return resultList;
        }

		private Code cursorToCode(Cursor cursor) {
			// Column positions come from enum ordinals, matching the allColumns projection; index
			// 3, the saved flag, is skipped.
			return new Code(cursor.getLong(Columns.ID.ordinal()),
				cursor.getString(Columns.TEXT.ordinal()), cursor.getLong(
					Columns.TIMESTAMP.ordinal()), cursor.getString(
					Columns.SOURCE.ordinal()));
		}

        private HistoricalResult codeToResult(Code code) {
            HistoricalResult result;
            // Only the text is stored, so the Result is rebuilt with no raw bytes or result points
            // and is always tagged QR_CODE, whatever format produced it.
            Result barcodeResult = new Result(code.getText(), null, null, BarcodeFormat.QR_CODE);
            ParsedResult parsedResult = ResultParser.parseResult(barcodeResult);
            ResultSource resultSource = ResultSource.fromString(code.getSource());
            if (parsedResult != null) {
                result = new HistoricalResult(barcodeResult, parsedResult, code.getDate(),
                        resultSource);
            } else {
                result = null;
            }
            return result;
        }
    } // class HistoryDataSource

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static HistoryManager getInstance() {
        if (instance == null) {
            instance = new HistoryManager();
        }
        return instance;
    }

	private HistoryDataSource datasource;

    /**
     * Must run before the other methods; each call builds a new data source and opens the database
     * for writing.
     */
    public void open(Context context) {
        datasource = new HistoryDataSource(context);
        datasource.open();
    }

    /**
     * Returns the newest row by timestamp across all sources, or null when the history is empty or
     * not yet open.
     */
    public HistoricalResult getLatest() {
        HistoricalResult latestResult = null;
        if (datasource != null) {
            ArrayList<HistoricalResult> resultList = datasource.getHistory(1);
            if (resultList != null && resultList.size() > 0) {
                latestResult = resultList.get(0);
            }
        }
        return latestResult;
    }

    /**
     * True only if a row with exactly this text is currently marked saved.
     */
    public boolean isSaved(String text) {
        boolean saved = (datasource != null) ?
            datasource.hasSavedResultsWithText(text) : false;
        return saved;
    }

    public void addResult(HistoricalResult result) {
        if (datasource != null && result != null) datasource.createCode(result);
    }

    public void removeAllResults(ResultSource resultSource) {
        if (datasource != null) datasource.deleteAllCodes(resultSource);
    }

    public void removeResult(Date date) {
        if (datasource != null) datasource.deleteCode(date);
    }

    /**
     * Returns null rather than an empty list when open has not been called, so callers must check
     * for null.
     */
    public ArrayList<HistoricalResult> getScanned(int maxResults) {
        return (datasource != null) ? datasource.getScannedResults(maxResults) : null;
    }

    public ArrayList<HistoricalResult> getCreated(int maxResults) {
        return (datasource != null) ? datasource.getCreatedResults(maxResults) : null;
    }

    public ArrayList<HistoricalResult> getSaved(int maxResults) {
        return (datasource != null) ? datasource.getSavedResults(maxResults) : null;
    }

    /**
     * A null date is ignored; otherwise each row with that exact timestamp is marked saved.
     */
    public void markSaved(Date date) {
        if (datasource != null && date != null) datasource.updateSaved(date, true);
    }

    public void unMarkSaved(Date date) {
        if (datasource != null && date != null) datasource.updateSaved(date, false);
    }

    public void unMarkAllSaved() {
        if (datasource != null) datasource.updateAllSaved(false);
    }

    @Override
    public void finalize() throws Throwable {
        datasource.close();
        super.finalize();
    }
} // class HistoryManager
