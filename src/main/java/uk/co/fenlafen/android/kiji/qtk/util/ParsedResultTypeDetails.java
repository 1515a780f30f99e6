package uk.co.fenlafen.android.kiji.qtk.util;

import android.content.Context;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import java.text.SimpleDateFormat;
import java.util.Locale;

import uk.co.fenlafen.android.kiji.qtk.R;

public class ParsedResultTypeDetails {
	/**
	 * Returns whether an analyze result type is enabled
	 * in the QTK application 
	 * 
	 * @param resultType   Type of analyze result
	 * @return             true if enabled, false if not yet implemented or not used by the application
	 */
	public static boolean isEnabled(ParsedResultType resultType) {
		if(resultType != null) {
			switch(resultType) {
			case ADDRESSBOOK:
			case EMAIL_ADDRESS:
			case URI:
			case WIFI:
			case GEO:
			case TEL:
			case SMS:
			case CALENDAR:
			case TEXT:
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the image resource ID associated with the
	 * given analyze result type
	 * 
	 * @param resultType   Type of analyze result
	 * @return             Drawable resource ID
	 */
	public static int getIconId(ParsedResultType resultType) {
		if(resultType != null) {
			switch(resultType) {
			case ADDRESSBOOK:
				return R.drawable.selector_icn_contact;
			case EMAIL_ADDRESS:
				return  R.drawable.selector_icn_email;
			case URI:
				return R.drawable.selector_icn_url ;
			case WIFI:
				return R.drawable.selector_icn_wifi;
			case GEO:
				return R.drawable.selector_icn_gps;
			case TEL:
				return R.drawable.selector_icn_callthisnumber ;
			case SMS:
				return R.drawable.selector_icn_sms ;
			case CALENDAR:
				return R.drawable.selector_icn_event;
			case TEXT:
				return R.drawable.selector_icn_note;
			}
		}
		return 0;		
	}
	
	/**
	 * Returns a suitable (short) name to associate with the given analyze result type
	 * 
	 * @param resultType   Type of analyze result
	 * @return             Name of this type of result
	 */
	public static String getTitle(Context context, ParsedResultType resultType) {
		if(resultType != null) {
			switch(resultType) {
			case ADDRESSBOOK:
				return context.getString(R.string.contact_title);
			case EMAIL_ADDRESS:
				return context.getString(R.string.email_title);
			case URI:
				return context.getString(R.string.url_title);
			case WIFI:
				return context.getString(R.string.wifi_title);
			case GEO:
				return context.getString(R.string.geo_title);
			case TEL:				
				return context.getString(R.string.phone_short_title);
			case SMS:
				return context.getString(R.string.sms_title);
			case CALENDAR:
				return context.getString(R.string.calendar_short_title);
			case TEXT:
				return context.getString(R.string.text_title);
			}
		}
		return "";
	}

	/**
	 * Returns a suitable (long) name to associate with the given analyze result type
	 * 
	 * @param resultType   Type of analyze result
	 * @return             Name of this type of result
	 */
	public static String getLongTitle(Context context, ParsedResultType resultType) {
		String title = "";
		
		switch(resultType) {
		case EMAIL_ADDRESS:
			title = context.getString(R.string.email_title);
			break;
		case TEL:
			title = context.getString(R.string.phone_title);
			break;
		case CALENDAR:
			title = context.getString(R.string.calendar_title);			
			break;
		default:
			title = ParsedResultTypeDetails.getTitle(context, resultType);
		}
		return title;
	}

	/**
	 * Returns a string representing a summary of the given result, suitable
	 * for use as a summary in the results list
	 * 
	 * @param parsedResult   Analyze result to summarise
	 * @return               Summary text, or an empty string if there is no result
	 */
	public static String getShortText(ParsedResult parsedResult) {        
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("d MMM HH:mm", Locale.UK);
		SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.UK); 
		String text = "";
		ParsedResultType type;
		
		if(parsedResult != null) {
			type = parsedResult.getType();
			switch(type) {
			case ADDRESSBOOK:
				String[] names = ((AddressBookParsedResult)parsedResult).getNames();
				text = StringHelpers.join(names, " ");
				break;

			case WIFI:
				WifiParsedResult wifiParsedResult = (WifiParsedResult)parsedResult;
				text = wifiParsedResult.getSsid();
				break;

			case GEO:
				GeoParsedResult geoParsedResult = (GeoParsedResult)parsedResult;
				double lat = geoParsedResult.getLatitude();
				double lon = geoParsedResult.getLongitude();
				String geoQuery = geoParsedResult.getQuery();
				if(geoQuery!=null) {
					if (geoQuery.startsWith("q=")) {
						geoQuery = geoQuery.substring(2);
					}
					text = String.format("%.6f, %.6f (%s)", lat, lon, geoQuery);
				} else {
					text = String.format("%.6f, %.6f", lat, lon);
				}
				break;

			case SMS:
				SMSParsedResult smsParsedResult = (SMSParsedResult)parsedResult;
				text = smsParsedResult.getBody();
				break;

			case CALENDAR: 
				CalendarParsedResult calendarParsedResult = (CalendarParsedResult)parsedResult;            
				String dateString;
				if(calendarParsedResult.isStartAllDay()) {
					dateString = dateFormat.format(calendarParsedResult.getStart());
				} else {
					dateString = dateTimeFormat.format(calendarParsedResult.getStart());
				}
				text = calendarParsedResult.getSummary() + ": " + dateString;
				break;
				
			default:
				text = parsedResult.getDisplayResult();
			}
		}
		return text;
	}
}
