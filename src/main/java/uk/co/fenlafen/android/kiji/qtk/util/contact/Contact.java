package uk.co.fenlafen.android.kiji.qtk.util.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.google.zxing.client.result.AddressBookParsedResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import uk.co.fenlafen.android.kiji.qtk.util.StringHelpers;

/* 
 * A contact can either be read from an actual contact on the device, or parsed
 * from an AddressBookParsedResult QR code. It can be converted to a vCard or a
 * MeCARD, or added to the device's contacts.
 * Different fields of the contact can be enabled or disabled.
 */
public class Contact implements Serializable {
	/* Name */
	private String mDisplayName;
	
	/* Nickname */
	private boolean mNicknameEnabled = true;
	private String mNickname;
	
	/* Phone numbers */
	private HashMap<PhoneType, String> mNumbers;
	private boolean[] mNumbersEnabled;
	
	/* Email addresses */
	private HashMap<EmailType, String> mEmails;
	private boolean[] mEmailsEnabled;
	
	/* Addresses */
	private HashMap<String, ArrayList<String>> mAddresses;
	private boolean[] mAddressesEnabled;
	
	/* Web addresses */
	private HashMap<UrlType, String> mUrls;
	private boolean[] mUrlsEnabled;
	
	/* Company */
	private String mCompany;
	private String mCompanyTitle;
	
	/* Other data */
	private String mNotes;
	private boolean mNotesEnabled = true;
	private transient Bitmap mImage;
	
	/* Constants */
	private static final String TAG = "Contact";
	
	/* Key to give contact to another activity */
	public final static String CONTACT_KEY = "contactKey";
	
	/* Tags for content provider keys */
	private static final Uri CONTENT_URI = RawContacts.CONTENT_URI;
	private static final Uri DATA_CONTENT_URI = Data.CONTENT_URI;
	private static final String _ID = Contacts._ID;
	private static final String RAW_CONTACT_ID = Data.RAW_CONTACT_ID;
	private static final String CONTACT_ID = Data.CONTACT_ID;
	private static final String MIMETYPE = Data.MIMETYPE;
	private static final String NICKNAME = CommonDataKinds.Nickname.NAME;
	private static final String ACCOUNT_TYPE = RawContacts.ACCOUNT_TYPE;
	private static final String ACCOUNT_NAME = RawContacts.ACCOUNT_NAME;
	private static final String DISPLAY_NAME = Contacts.DISPLAY_NAME;
	private static final String PHONE_CONTENT_TYPE = CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	private static final String NUMBER = CommonDataKinds.Phone.NUMBER;
	private static final String NUMBER_TYPE = CommonDataKinds.Phone.TYPE;
	private static final String EMAIL_CONTENT_TYPE = CommonDataKinds.Email.CONTENT_ITEM_TYPE;
	private static final String EMAIL = CommonDataKinds.Email.DATA;
	private static final String EMAIL_TYPE = CommonDataKinds.Email.TYPE;
	private static final String ADDRESS_CONTENT_TYPE = CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
	private static final String ADDRESS = CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS;
	private static final String ADDRESS_TYPE = CommonDataKinds.StructuredPostal.TYPE;
	private static final String NAME_DISPLAY_NAME = CommonDataKinds.StructuredName.DISPLAY_NAME;
	private static final String ORGANIZATION_CONTENT_TYPE = CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
	private static final String COMPANY = CommonDataKinds.Organization.COMPANY;
	private static final String COMPANY_TITLE = CommonDataKinds.Organization.TITLE;
	private static final String COMPANY_TYPE = CommonDataKinds.Organization.TYPE;
	private static final int COMPANY_TYPE_WORK = CommonDataKinds.Organization.TYPE_WORK;
	private static final String NAME_CONTENT_TYPE = CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	private static final String NICKNAME_CONTENT_TYPE = CommonDataKinds.Nickname.CONTENT_ITEM_TYPE;
	private static final String URL_CONTENT_TYPE = CommonDataKinds.Website.CONTENT_ITEM_TYPE;
	private static final String URL_TYPE = CommonDataKinds.Website.TYPE;
	private static final String URL = CommonDataKinds.Website.URL;
	private static final String NOTE_CONTENT_TYPE = CommonDataKinds.Note.CONTENT_ITEM_TYPE;
	private static final String NOTE = CommonDataKinds.Note.NOTE;

	/*
	 * Constructor
	 * Contact data is gathered from contacts database
	 */
	public Contact(final Context context, final Uri contact) {	
		/* Get content resolver to query contact database */
		final ContentResolver cr = context.getContentResolver();
		
		/* Get Contacts ID, name */
		final Cursor cur = cr.query(contact, null, null, null, null);
		Cursor dataCur = null;
		
		/* Create dictionaries for Contact data, empty if no rows are read */
		mNumbers = new HashMap<PhoneType, String>();
		mEmails = new HashMap<EmailType, String>();
		mAddresses = new HashMap<String, ArrayList<String>>();
		mUrls = new HashMap<UrlType, String>();
	
		if (cur != null && cur.getCount() > 0) {
			try {
				cur.moveToFirst();
				final String id = cur.getString(cur.getColumnIndexOrThrow(_ID));
				mDisplayName = cur.getString(cur.getColumnIndexOrThrow(DISPLAY_NAME));
				
				/* Get Contacts data */
				dataCur = cr.query(DATA_CONTENT_URI, null, CONTACT_ID + " = ?", new String[] { id }, null);		
				
				/* Parse contact data rows */
				if (dataCur != null && dataCur.getCount() > 0) {
					/* Cycle through possible contactable data types */
					String mime, type;
					// A new cursor sits before the first row, so moveToNext also visits row 0.
					while (dataCur.moveToNext()) {
						/* Get MIME type */
						mime = dataCur.getString(dataCur.getColumnIndexOrThrow(MIMETYPE));			 
						if (mime != null) {
							/* Parse phone numbers */
							if (mime.equals(PHONE_CONTENT_TYPE)) {
								type = dataCur.getString(dataCur.getColumnIndex(NUMBER_TYPE));
								final PhoneType phoneType = PhoneType.convertKey(type);
								final String number = dataCur.getString(dataCur.getColumnIndex(NUMBER));
								// The map is keyed by type, so a second number of the same type
								// replaces the first. Emails and URLs below work the same way.
								mNumbers.put(phoneType, number);
							}
							/* Parse email addresses */
							else if (mime.equals(EMAIL_CONTENT_TYPE)) {
								type = dataCur.getString(dataCur.getColumnIndex(EMAIL_TYPE));
								final EmailType emailType = EmailType.convertKey(type);
								final String email = dataCur.getString(dataCur.getColumnIndex(EMAIL));
								mEmails.put(emailType, email);
							}
							/* Parse web addresses*/
							else if (mime.equals(URL_CONTENT_TYPE)) {
								type = dataCur.getString(dataCur.getColumnIndex(URL_TYPE));
								final UrlType urlType = UrlType.convertKey(type);
								final String url = dataCur.getString(dataCur.getColumnIndex(URL));
								mUrls.put(urlType, url);
							}
							/* Parse company */
							else if (mime.equals(ORGANIZATION_CONTENT_TYPE)) {
								/* Replace newlines in the company name with spaces */
								mCompany = dataCur.getString(dataCur.getColumnIndexOrThrow(COMPANY));
								if (mCompany != null) {
									mCompany = mCompany.replaceAll("\n", " ");
								}
								mCompanyTitle = dataCur.getString(dataCur.getColumnIndexOrThrow(COMPANY_TITLE));
							}
							/* Parse postal address */
							else if (mime.equals(ADDRESS_CONTENT_TYPE)) {		
								String addressType = dataCur.getString(dataCur.getColumnIndexOrThrow(ADDRESS_TYPE));
								final String address = dataCur.getString(dataCur.getColumnIndex(ADDRESS));
								if (address != null) {
									final String delim = "\n";
									// Each line of the formatted address becomes one list entry.
									final ArrayList<String> list = new ArrayList<String>(Arrays.asList(address.split(delim)));
									// Addresses are keyed by the raw type column text, and rows
									// with no type are filed as "Home".
									if (addressType == null) {
										addressType = "Home";
									}
									mAddresses.put(addressType, list);
								}
							} 
							/* Parse notes */
							else if (mime.equals(NOTE_CONTENT_TYPE)) {
								mNotes = dataCur.getString(dataCur.getColumnIndexOrThrow(NOTE));
							}
							/* Parse nickname */
							else if (mime.equals(NICKNAME_CONTENT_TYPE)) {
								mNickname = dataCur.getString(dataCur.getColumnIndexOrThrow(NICKNAME));
							}
						}
					}
				}
				
				/* Get image if it exists */
				final InputStream istream = Contacts.openContactPhotoInputStream(cr, contact);
				if (istream != null) {
					// decodeStream gives null for data it can't decode, which leaves hasImage
					// false.
					mImage = BitmapFactory.decodeStream(istream);
					try {
						istream.close();
					} catch (IOException e) {
						Log.e(TAG, "Error: " + e.getMessage());
					}
				}
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
		}
		
		/* Close cursors */
		if (dataCur != null) {
			dataCur.close();
		}
		if (cur != null) {
			cur.close();
		}
		
		commonInit();
	}
	
	/* Constructor
	 * Contact data is read from an AddressBookParsedResult
	 */
	public Contact(final AddressBookParsedResult addressBook) {
		/* Parse names */ 
		final String names[] = addressBook.getNames();
		if (names.length == 1) {
			final String name = names[0]; 
			
			/* Parse comma delimited name */
			if (name.contains(",")) {
				mDisplayName = StringHelpers.joinAndReverse(name.split(","), " ");
			} 
			/* Parse space delimited name */
			else if (name.contains(" ")) {
				mDisplayName = StringHelpers.join(name.split(" "), " ");
			}
			/* Single word name */
			else {
				mDisplayName = name;
			}		
		} else {
			/* Join together name fields */
			mDisplayName = StringHelpers.join(names, " ");
		}
		mNickname = StringHelpers.join(addressBook.getNicknames(), " ");
		
		/* Parse phone numbers */		
		PhoneType[] numberTypes;
		// When there are numbers but no types, one generated type is made per number so createDict
		// pairs every number with a key.
		if (addressBook.getPhoneTypes() == null && addressBook.getPhoneNumbers() != null) {
			numberTypes = PhoneType.createPhoneTypes(addressBook.getPhoneNumbers().length);
		} else {
			numberTypes = PhoneType.createPhoneTypes(addressBook.getPhoneTypes());
		}
		mNumbers = this.createDict(numberTypes, addressBook.getPhoneNumbers());
		
		/* Parse email addresses */
		EmailType[] emailTypes;
		emailTypes = EmailType.createEmailTypes(addressBook.getEmailTypes());
		mEmails = this.createDict(emailTypes, addressBook.getEmails());
		
		/* Parse postal addresses */
		mAddresses = new HashMap<String, ArrayList<String>>();
		final String[] addresses = addressBook.getAddresses();
		final String[] addressTypes = addressBook.getAddressTypes();
		// Without types, every address is stored under the key "", so each one replaces the one
		// before and at most one remains. Parts are split on commas here but on spaces in the
		// typed branch below.
		if (addressTypes == null && addresses != null) {
			for (final String addr : addresses) {
				final String[] parts = addr.split(",");
				
				/* Add elements to list */
				final ArrayList<String> list = new ArrayList<String>(Arrays.asList(parts));
				mAddresses.put("", list);
			}
		} else if (addresses != null && addresses.length == addressTypes.length) {
			for (int i = 0; i < addresses.length; i++) {
				final String[] parts = addresses[i].split(" ");
				
				/* Add elements to list */
				final ArrayList<String> list = new ArrayList<String>(Arrays.asList(parts));
				mAddresses.put(addressTypes[i], list);
			}
		}
		
		/* Parse web address */ 
		final UrlType[] urlTypes = { UrlType.NONE };
		mUrls = this.createDict(urlTypes, addressBook.getURLs());
		
		/* Parse company */
		mCompany = addressBook.getOrg();
		mCompanyTitle = addressBook.getTitle();
		
		/* Parse notes */
		mNotes = addressBook.getNote();
		
		commonInit();
	}
	
	/**
	 * Each enabled array gets one flag per map entry, counted at construction. setEnabledFields
	 * accepts only arrays of these same lengths.
	 */
	private void commonInit() {
		/* Init enabled element lists to true */
		mNumbersEnabled = new boolean[mNumbers.size()];
		Arrays.fill(mNumbersEnabled, true);
		mEmailsEnabled = new boolean[mEmails.size()];
		Arrays.fill(mEmailsEnabled, true);
		mAddressesEnabled = new boolean[mAddresses.size()];
		Arrays.fill(mAddressesEnabled, true);
		mUrlsEnabled = new boolean[mUrls.size()];
		Arrays.fill(mUrlsEnabled, true);
	}
	
	/* The display name */
	public String displayName() {
		return mDisplayName;
	}
	
	/* The numbers as a dictionary. Key is number type */
	public HashMap<PhoneType, String> numbers() {
		return mNumbers;
	}
	
	/* The emails as a dictionary. Key is the email type */
	public HashMap<EmailType, String> emails() {
		return mEmails;
	}
	
	/* The urls as a dictionary. Key is the url type */
	public HashMap<UrlType, String> urls() {
		return mUrls;
	}
	
	/* Notes */
	public String notes() {
		return mNotes;
	}
	
	/* Nickname */
	public String nickname() {
		return mNickname;
	}
	
	/* Company */
	public String company() {
		return mCompany;
	}
	
	/* Company title */
	public String companyTitle() {
		return mCompanyTitle;
	}
	
	/* Image */
	public Bitmap image() {
		return mImage;
	}
		
	/* True if contact has phone numbers */
	public boolean hasNumbers() {
		return (mNumbers != null && mNumbers.size() > 0);
	}
	
	/* True if contact has email addresses */
	public boolean hasEmails() {
		return (mEmails != null && mEmails.size() > 0);
	}
	
	/* True if contact has web addresses */
	public boolean hasUrls() {
		return (mUrls != null && mUrls.size() > 0);
	}
	
	/* True if contact has postal addresses */
	public boolean hasAddresses() {
		return (mAddresses != null && mAddresses.size() > 0);
	}
	
	/* True if contact has notes */
	public boolean hasNotes() {
		return (mNotes != null && !mNotes.equals(""));
	}
	
	/* True if contact has a nickname */
	public boolean hasNickname() {
		return (mNickname != null && !mNickname.equals(""));
	}
	
	/* Determines whether the contact has an image */
	public boolean hasImage() {
		return (mImage != null);
	}
	
	/* The enabled status of contact numbers */
	public boolean[] areNumbersEnabled() {
		// The internal array is returned, not a copy, so writes to it change this contact's flags.
		return mNumbersEnabled;
	}
	
	/* The enabled status of contact email addresses */
	public boolean[] areEmailsEnabled() {
		return mEmailsEnabled;
	}
	
	/* The enabled status of contact web addresses */
	public boolean[] areUrlsEnabled() {
		return mUrlsEnabled;
	}
	
	/* The enabled status of contact postal addresses */
	public boolean[] areAddressesEnabled() {
		return mAddressesEnabled;
	}
	
	/* Returns the status of the enabled notes field */
	public boolean isNotesEnabled() {
		return mNotesEnabled;
	}

	/* Set which fields are enabled */
	public void setEnabledFields(final boolean[] nums, final boolean[] emails, final boolean[] urls, final boolean[] addrs, 
			final boolean notes, final boolean nicknameEnabled) {
		// This is all or nothing. Any null array or length mismatch leaves every flag unchanged,
		// including notes and nickname.
		if (nums != null && nums.length == mNumbersEnabled.length &&
				emails != null && emails.length == mEmailsEnabled.length &&
				urls != null && urls.length == mUrlsEnabled.length &&
				addrs != null && addrs.length == mAddressesEnabled.length) {
			// Copies are stored, so later changes to the caller's arrays don't affect this
			// contact.
			mNumbersEnabled = Arrays.copyOf(nums, nums.length);
			mEmailsEnabled = Arrays.copyOf(emails, emails.length);
			mUrlsEnabled = Arrays.copyOf(urls, urls.length);
			mAddressesEnabled = Arrays.copyOf(addrs, addrs.length);
			mNotesEnabled = notes;
			mNicknameEnabled = nicknameEnabled;
		} else {
			Log.e(TAG, "Error: Enabled fields not set due to bad parameter");
		}
	}
		
	/* Lists the main fields of the contact, one per line */
	@Override
	public String toString() {
		String[] contact = {mDisplayName, getFirst(mNumbers), getFirst(mEmails), getFirstWithArray(mAddresses, ", "), mCompany, getFirst(mUrls), mNotes};
		return StringHelpers.join(contact, "\n");
	}
	
	/* Get the ContactCard type corresponding to the type parameter and
	 * parse the contact to populate it
	 */
	public ContactCard getCard(final ContactCard.CardType type) {
		/* Create the card */
		ContactCard card = ContactCard.cardFactory(type, this);
		
		/* Return card or null if card wasn't created */
		if (card != null) {
			// cardFactory returns null only for a type it has no case for.
			return card;
		} else {
			return null;
		}
	}
	
	/* Return string representation of card. Returns empty string if card
	 * type wasn't supported
	 */
	public String getCardString(final ContactCard.CardType type) {
		final ContactCard card = this.getCard(type);
		return (card != null) ? card.toString() : "";
	}
	
	/* Add this contact to the device's contacts */
	public boolean addToContacts(final Context context) {
		// Stays false when context is null, in which case nothing is applied, or when building or
		// applying the batch throws.
		boolean result = false;
		
		/* Add contact using content provider operations */
		try {
			/* Get operations for class */
			final ArrayList<ContentProviderOperation> ops = this.getOperations();
			
			/* Add to contacts */
			if (context != null) {
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				result = true;
			}
		} catch (final Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
		
		return result;
	}
	
	/* Returns the words of the display name in reverse order */
	public ArrayList<String> reverseDisplayName() {
		final String delim = " ";
		// mDisplayName must be non-null. For example, "Ann Lee" gives ["Lee", "Ann"]. Repeated
		// spaces leave empty strings between words.
		final String[] splitName = mDisplayName.split(delim);
		final ArrayList<String> nameRev = new ArrayList<String>();
		
		/* Add split names to list in reverse order */
		for (int i = splitName.length - 1; i >= 0; i--) {
			nameRev.add(splitName[i]);
		}
		
		return nameRev;
	}
	
	/* Outputs a hashmap that maps the address type to a single
	 * String delimited by the parameter delim
	 */
	public HashMap<String, String> simpleAddresses(final String delim) {
		// Returns an empty map when the contact has no addresses.
		HashMap<String, String> addrs = null;
		
		/* Process if addresses exist */
		if (mAddresses != null) {
			addrs = new HashMap<String, String>();
			
			/* For each address type, join its lines */
			for (final String key : mAddresses.keySet()) {
				addrs.put(key, StringHelpers.join(mAddresses.get(key), delim));
			}
		}
		
		return addrs;
	}
	
	/* Return the first element in a dictionary */
	public static <T> String getFirst(final HashMap<T, String> map) {
		String str = null;
		if (map != null && map.size() > 0) {
			// "First" means first in HashMap iteration order, not the order entries were added.
			final T key = (T) map.keySet().toArray()[0];
			str = map.get(key);
		}
		return str;
	}
	
	/* Return the first list in a dictionary joined with the delimiter */
	private String getFirstWithArray(final HashMap<String, ArrayList<String>> map, final String delim) {
		String str = null;
		// The map must be non-null, because there is no null check here.
		if (map.size() > 0) {
			final String key = (String) map.keySet().toArray()[0];
			str = StringHelpers.join(map.get(key), delim);
		}
		return str;
	}
	
	/* Generic method to create a dictionary given arrays of keys and values */
	private <T> HashMap<T, String> createDict(final T keys[], final String values[]) {
		final HashMap<T, String> map = new HashMap<T, String>();
		
		/* Create dictionary with more keys than values */
		if (keys != null && values != null && keys.length > values.length) {
			for (int i = 0; i < keys.length; i++) {
				String value;
				
				/* Parse value, missing values become empty */
				if (i >= values.length || values[i] == null) {
					value = "";
				} else {
					value = values[i];
				}
				
				map.put(keys[i], value);
			}
			
		/* Create dictionary with at most as many keys as values */ 
		} else if (values != null) {
			for (int i = 0; i < values.length; i++) {
				T key;
				
				/* Parse key */
				if (keys != null && i < keys.length) {
					key = keys[i];
				} else {
					key = null;
				}
				
				map.put(key, values[i] == null ? "" : values[i]);
			}
		}
		
		return map;
	}
	
	/* Returns an array of content provider operation items 
	 * to insert this contact into the device's contacts database.
	 */
	private ArrayList<ContentProviderOperation> getOperations() {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation op;
		
		/* Insert raw contact */
		op = ContentProviderOperation.newInsert(CONTENT_URI)
				.withValue(ACCOUNT_TYPE, null)
				.withValue(ACCOUNT_NAME, null)
				.build();
		ops.add(op);
		
		/* Insert display name */
		if (mDisplayName != null && !mDisplayName.equals("")) {
			/* Insert display name */
			op = ContentProviderOperation.newInsert(DATA_CONTENT_URI)
			.withValueBackReference(RAW_CONTACT_ID, 0)
			.withValue(MIMETYPE, NAME_CONTENT_TYPE)
			.withValue(NAME_DISPLAY_NAME, mDisplayName)
			.build();
			ops.add(op);
		}
		
		/* Insert nickname */
		if (mNickname != null && !mNickname.equals("")) {
			/* Insert nickname */
			op = ContentProviderOperation.newInsert(DATA_CONTENT_URI)
			.withValueBackReference(RAW_CONTACT_ID, 0)
			.withValue(MIMETYPE, NICKNAME_CONTENT_TYPE)
			.withValue(NICKNAME, mNickname)
			.build();
			ops.add(op);
		}
		
		/* Insert phone numbers */
		if (mNumbers != null && mNumbers.size() > 0) {
			/* Iterate through each number */
			for (final PhoneType key : mNumbers.keySet()) {
				final String number = mNumbers.get(key);
				op = ContentProviderOperation.newInsert(DATA_CONTENT_URI)
				.withValueBackReference(RAW_CONTACT_ID, 0)
				.withValue(MIMETYPE, PHONE_CONTENT_TYPE)
				.withValue(NUMBER, number)
				.withValue(NUMBER_TYPE, key.toDataType())
				.build();
				ops.add(op);
			}
		}
		
		/* Insert email addresses */
		if (mEmails != null && mEmails.size() > 0) {
			/* Iterate through each email */
			for (final EmailType key : mEmails.keySet()) {
				final String email = mEmails.get(key);
				op = ContentProviderOperation.newInsert(DATA_CONTENT_URI)
				.withValueBackReference(RAW_CONTACT_ID, 0)
				.withValue(MIMETYPE, EMAIL_CONTENT_TYPE)
				.withValue(EMAIL, email)
				.withValue(EMAIL_TYPE, (key == null ? EmailType.NONE : key).toDataType())
				.build();
				ops.add(op);
			}
		}
		
		/* Insert postal addresses */
		if (mAddresses != null && mAddresses.size() > 0) {
			/* Iterate through key/value pairs (ArrayLists) in dictionary */
			for (final String key : mAddresses.keySet()) {
				/* Concatenate postal address */
				final String postal = StringHelpers.join(mAddresses.get(key), " ");
				// Address lines are joined with single spaces, and no address type is written.
				op = ContentProviderOperation.newInsert(DATA_CONTENT_URI)
				.withValueBackReference(RAW_CONTACT_ID, 0)
				.withValue(MIMETYPE, ADDRESS_CONTENT_TYPE)
				.withValue(ADDRESS, postal)
				.build();
				ops.add(op);
			}
		}
		
		/* Insert web addresses */
		if (mUrls != null && mUrls.size() > 0) {
			/* Iterate through each web address */
			for (final UrlType key : mUrls.keySet()) {
				final String url = mUrls.get(key);
				op = ContentProviderOperation.newInsert(DATA_CONTENT_URI)
				.withValueBackReference(RAW_CONTACT_ID, 0)
				.withValue(MIMETYPE, URL_CONTENT_TYPE)
				.withValue(URL, url)
				.withValue(URL_TYPE, (key == null ? UrlType.NONE : key).toDataType())
				.build();
				ops.add(op);
			}
		}
		
		/* Insert company */
		if (mCompany != null && !mCompany.equals("")) {
			op = ContentProviderOperation.newInsert(DATA_CONTENT_URI)
			.withValueBackReference(RAW_CONTACT_ID, 0)
			.withValue(MIMETYPE, ORGANIZATION_CONTENT_TYPE)
			.withValue(COMPANY, mCompany)
			.withValue(COMPANY_TYPE, COMPANY_TYPE_WORK)
			.withValue(COMPANY_TITLE, mCompanyTitle)
			.build();
			ops.add(op);
		}
		
		/* Insert notes */
		if (mNotes != null && !mNotes.equals("")) {
			op = ContentProviderOperation.newInsert(DATA_CONTENT_URI)
			.withValueBackReference(RAW_CONTACT_ID, 0)
			.withValue(MIMETYPE, NOTE_CONTENT_TYPE)
			.withValue(NOTE, mNotes)
			.build();
			ops.add(op);
		}

		return ops;
	}
}
