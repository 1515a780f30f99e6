/*
 * Holds one history entry: the decoded barcode Result, its parsed form, where it came from, a
 * timestamp, and a checked flag for list selection. Getters fall back when parts are absent: a
 * null parsed result gives a null type, a null source reports UNKNOWN, and a null Result gives
 * empty text. The no-argument constructor leaves everything null, and the list adapter shows such
 * an entry as its no-data row.
 */
package uk.co.fenlafen.android.kiji.qtk.history;

import android.widget.Checkable;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import java.util.Date;

import uk.co.fenlafen.android.kiji.qtk.result.ResultsActivity.ResultSource;
import uk.co.fenlafen.android.kiji.qtk.util.ParsedResultTypeDetails;

public class HistoricalResult implements Checkable {
    private Result mResult;
    private ParsedResult mParsedResult;
    private ResultSource mResultSource;
    /**
     * The timestamp is also the key HistoryManager uses to mark, unmark or delete the stored row.
     */
    private Date mDate;
    private boolean mChecked = false;

    public HistoricalResult() {
    }

    public HistoricalResult(Result result, ParsedResult parsedResult, ResultSource resultSource) {
        mResult = result;
        mParsedResult = parsedResult;
        mResultSource = resultSource;
        // Stamped with the current time at construction.
        mDate = new Date();
    }

    public HistoricalResult(Result result, ParsedResult parsedResult, Date timeStamp, ResultSource resultSource) {
        mResult = result;
        mParsedResult = parsedResult;
        mResultSource = resultSource;
        mDate = timeStamp;
    }

    public ParsedResultType getType() {
        return mParsedResult != null ? mParsedResult.getType() : null;
    }

    public String getShortText() {
        return ParsedResultTypeDetails.getShortText(mParsedResult);
    }

    public Date getDate() {
        return mDate;
    }

    public String getSource() {
        return mResultSource != null ? mResultSource.toString() :
                ResultSource.UNKNOWN.toString();
    }

    public String getText() {
        return mResult != null ? mResult.getText() : "";
    }

    @Override
    public void toggle() {
        mChecked = !mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }
}
