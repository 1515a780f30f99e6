package uk.co.fenlafen.android.kiji.qtk.result.handler;

import android.content.Context;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import uk.co.fenlafen.android.kiji.qtk.result.ResultsActivity;
import uk.co.fenlafen.android.kiji.qtk.util.ParsedResultTypeDetails;

/**
 * Makes the handler for a decoded result.
 */
public class ResultHandlerFactory {

    @SuppressWarnings("unused")
    private static final String TAG = "ResultHandlerFactory";

    /**
     * Parses the result with ZXing. Returns null for a type the application does not handle.
     */
    public static ResultHandler makeResultHandler(Context context, Result result,
                                                  ResultsActivity.ResultSource resultSource) {
        ParsedResult parsedResult = ResultParser.parseResult(result);
        ResultHandler handler = null;

        if (ParsedResultTypeDetails.isEnabled(parsedResult.getType())) {
            handler = new ResultHandler(context, result, parsedResult);
        }
        return handler;
    }
}
