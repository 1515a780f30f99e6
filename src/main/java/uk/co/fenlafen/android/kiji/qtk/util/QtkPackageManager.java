package uk.co.fenlafen.android.kiji.qtk.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import uk.co.fenlafen.android.common.utils.network.ASReachability;
import uk.co.fenlafen.android.kiji.qtk.R;

/**
 * Tracks and maintains the web package required for the Kiji
 * web results.
 */
public class QtkPackageManager implements Observer {

	// Exception handling
	public class QtkException extends Exception {
		public QtkException(String msg) {
			super(msg);
			Log.i(TAG, "QTK Exception: " + msg);
		}
		public QtkException(String msg, Exception e) {
			super(msg);
			Log.i(TAG, "QTK Exception: " + msg + "\n\nCaused by: " + e.getMessage());
		}
		public String getDetailedMessage() {
			return "QTK Error: " + getMessage() + "\n\n" + getStackTraceString();                
		}
		public String getStackTraceString() {
			String stackTrace = "";
			for(int i=0; i<this.getStackTrace().length; i++) {
				stackTrace += this.getStackTrace()[i].toString() + "\n";
			}
			return stackTrace;
		}            
	}	

	public boolean didUpdateLastUrl = false;
	
	// Debugging
	private static final String TAG = "QtkPackageManager";
	
	// URLs
	private static final String kFileProtocol = "file://";

	// File specs
	private static final int NotFound = -1;
	private static final String kPackageName = "qtkwebbundle";
	private static final String kZipName = kPackageName + ".zip";
	private static final String kDefaultFilename = "index.html";
	private static final String kAboutFilename = "about.html"; // relative to package
	private static final String kUrlMatch1 = "q", kUrlMatch2 = "tk";
	private URL mRemotePackageUrl;
	private File mLocalPackage;
	private File mLocalPackageDirectory;
	public URL aboutPageURL; // URI of the about page
	
	// Background activity
	private boolean mBusy;
	private boolean mHasGotPackageThisSession;
	private boolean mIsLocalPackageDefault;
	
	// Related classes
	private static QtkPackageManager instance;	
	private Context mContext;
	
	// Singleton constructor
	public static QtkPackageManager getInstance(Context context) {
		if(instance==null) {
			instance = new QtkPackageManager(context);
		}
		return instance;
	}
	
	private QtkPackageManager(Context context) {
		mBusy = false;
		mHasGotPackageThisSession = false;
		mIsLocalPackageDefault = false;
		mContext = context;
		ASReachability.getInstance(mContext).addObserver(this);				
		try {
			mLocalPackageDirectory = new File(mContext.getFilesDir(), kPackageName);
			mRemotePackageUrl = new URL(mContext.getString(R.string.qtk_package_url) + kZipName);
			mLocalPackage = new File(mContext.getFilesDir(), kZipName);
			
			// Make sure a package is available locally immediately
			if(!mLocalPackageDirectory.exists()) {
				copyDefaultFile();
				unzipPackage();
				mIsLocalPackageDefault = true;
			}

			// Get the about page
			aboutPageURL = new URL(
					kFileProtocol + mLocalPackageDirectory.toString() + File.separator + kPackageName + File.separator + kAboutFilename);
			
		} catch(QtkException qtke) {
			Log.e(TAG, qtke.getDetailedMessage());
		} catch(Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// The reachability status has changed, so check for updates
		if(observable.getClass() == ASReachability.class) {
			try {
				startDownloadingPackageIfRequired();
			} catch(QtkException e) {
				Log.e(TAG, e.getDetailedMessage());
			}
		}
	}

	public void reset() {
		try {
			mHasGotPackageThisSession = false;
			startDownloadingPackageIfRequired();
		} catch(QtkException e) {
			Log.e(TAG, e.getDetailedMessage());
		}
	}
	
	/**
	 * Interrogates a content URL. If the URL is in the standard format,
	 * the URL is replaced with the correct URL to the local package on
	 * the file system. Also, we append the target URL to the end of the 
	 * base URL as the 'url' GET variable.
	 * 
	 * @param baseURL   Original URL
	 * @return Original URL or new file URL from which to load content
	 */
	public URL updateURLIfRequired(URL baseURL) throws QtkException {
		String targetURLString, baseURLString;
		didUpdateLastUrl = false;

		if(baseURL!=null) {
			try {
				// Use a lower case host for consistency
				String host = baseURL.getHost().toLowerCase();
				String query = baseURL.getQuery();
				targetURLString = baseURL.getProtocol().toLowerCase() + "://" +
						host + baseURL.getPath().toLowerCase();
				if (query != null) {
					query = query.toLowerCase();
					targetURLString += "?" + URLEncoder.encode(query, "utf-8");
				}

				String[] hostArray = host.split("\\.");

				// Look for the matching consecutive host components
				int i;
				i = getIndexInArray(hostArray, kUrlMatch1);				
				if(i != NotFound && getIndexInArray(hostArray, kUrlMatch2)==i+1) {
					// Base URL is the local file
					if(mLocalPackageDirectory.exists()) {
						baseURL = new URL(
								kFileProtocol + mLocalPackageDirectory.getPath()
								+ File.separator + kPackageName + File.separator + kDefaultFilename);
						String baseQuery = baseURL.getQuery(); // null if not there
						baseURLString = baseURL.toString();
						baseURLString += baseQuery != null ? "&" : "?"; // test if there is already a query
						// Add a GET value to define the target URL	
						baseURLString += "url=" + targetURLString;		
						baseURL = new URL(baseURLString);

						// Add reachability to URL
						if(!ASReachability.getInstance(mContext).networkIsReachable()) {
							baseURL = new URL(baseURL.toString() + "&network=unreachable");
						}
					} else {
						throw new QtkException("Could not find local package");
					}
					Log.d(TAG, "Updating URL to local path: " + baseURL.toString());
					// Success
					didUpdateLastUrl = true;
				} 
			} catch (Exception e) {
				throw new QtkException("Could not update URL", e);
			}
		}
		return baseURL;
	}
	
	// Download and save package in background if we have a connection.
	private void startDownloadingPackageIfRequired() throws QtkException {
		if(!mBusy && !mHasGotPackageThisSession && ASReachability.getInstance(mContext).networkIsReachable()) {
			Log.d(TAG, "Checking if new web package is available");
			new BackgroundDownloadTask().execute();
		} else {
			Log.d(TAG, "Skipping web package download");
		}
	}
	
	private void savePackage(InputStream inputStream) throws QtkException {
	    int bufferLength;
	    byte[] buffer = new byte[1024];

		File cacheBundle = new File(mContext.getCacheDir(), kZipName); 
	    File directory = mLocalPackageDirectory;
            // Save input stream to cache file
			try (FileOutputStream outputStream = new FileOutputStream(cacheBundle)) {
				while((bufferLength = inputStream.read(buffer)) > 0) {                    
					outputStream.write(buffer, 0, bufferLength);
				}
			} catch (Exception e) {
				throw new QtkException("Error writing data to cache " + cacheBundle, e);
			}

            // Delete old directory if it already exists
            // and create the directory
            if(directory.exists() && directory.isDirectory()) {
                if(!deleteDirectory(directory)) {
                    throw new QtkException("Could not remove file " + directory);
                }
            } else if(!directory.mkdirs()) {
                throw new QtkException("Could not create package directory " + directory);
            }

            // Move to permanent location and unzip
            if(!cacheBundle.renameTo(mLocalPackage)) {
                throw new QtkException("Error writing file " + mLocalPackage);
            }
            unzipPackage();

            // All done successfully
            mHasGotPackageThisSession = true;
            mIsLocalPackageDefault = false;
            Log.d(TAG, "Web package download complete");            
        } 
	
	private void unzipPackage() throws QtkException {
		// Get the path to which to unzip
		String unzipPath = mLocalPackageDirectory.getPath();
		Log.i(TAG, "Unzipping to " + unzipPath);

		// Unzip the file
		try {
			InputStream is = mContext.openFileInput(kZipName);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();
				Log.v(TAG, "Unzipping " + filename);

				// Need to create directories if not exists, or
				// it will generate an Exception...
				File file = new File(unzipPath, filename);
				// Reject entries that would be written outside the package directory
				if (!file.getCanonicalPath().startsWith(new File(unzipPath).getCanonicalPath() + File.separator)) {
					throw new QtkException("Invalid zip entry " + filename);
				}
				if (ze.isDirectory()) {
					if(!file.exists() && !file.mkdirs()) {
						throw new QtkException("Could not make sub-directory " + file.getPath());
					}
				} else {
					FileOutputStream fout = new FileOutputStream(file);

					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);             
					}

					fout.close();               
				}
				zis.closeEntry();
			}

			zis.close();
		} catch(Exception e) {
			throw new QtkException("Could not unzip file to " + unzipPath, e);
		}
	}

	// Copy default raw bundle resource to files directory,
	// overwriting existing file if there is one.
	private void copyDefaultFile() throws QtkException {
		// Read input stream
		try {
			InputStream inputStream = mContext.getResources().openRawResource(R.raw.qtkwebbundle);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = inputStream.read(buffer, 0, 1024)) >= 0) {
				byteStream.write(buffer, 0, len);
			}
			inputStream.close();

			// Convert to byte array
			byte[] byteArray = byteStream.toByteArray();

			// Write output stream
			FileOutputStream fileOutputStream = mContext.openFileOutput(kZipName, Context.MODE_PRIVATE);

			Log.i(TAG, "Copying default package " + fileOutputStream.toString());

			fileOutputStream.write(byteArray);

			// Close the file
			fileOutputStream.close();
		} catch(Exception e) {
			throw new QtkException("Could not copy default file", e);
		}
	}
	
	// Return the index of element in array.
	private int getIndexInArray(Object[] array, Object element) {
		int i;
		
		if(array != null) {
			for(i=0; i<array.length; i++) {
				if(!array[i].equals(element)) continue;
				return i;
			}
		}
		return NotFound;
	}
	
	/**
	 * Deletes all files and subdirectories under dir. 
	 * Returns true if all deletions were successful.
	 * If a deletion fails, the method stops attempting 
	 * to delete and returns false.
	 */
	public boolean deleteDirectory(File dir) {
		boolean success = false;
		
		if (dir.exists()) {
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					if(files[i].isDirectory()) {
						if(!deleteDirectory(files[i])) {
							return false;
						}
					} else {
						if(!files[i].delete()) {
							return false;
						}
					}
				}
			}
			success = dir.delete();
		}
	    return success;
	}
	

	private class BackgroundDownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			mBusy = true;
			
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	    
			try {
	            // Check local file date
	            Date localFileDate = new Date(mLocalPackage.lastModified());

				// Check remote file date
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) mRemotePackageUrl.openConnection();
				long lastModified = httpsURLConnection.getHeaderFieldDate("Last-Modified", Long.MAX_VALUE);
				Date remoteFileDate = new Date(lastModified);

	            // A new version is always assumed to be available over the default package
                boolean isNewVersionAvailable = mIsLocalPackageDefault || localFileDate.before(remoteFileDate);
                
                // Download if required
                if(isNewVersionAvailable) {
                    Log.d(TAG, "Web package download required. Starting download");
                    httpsURLConnection.connect();
                    savePackage(httpsURLConnection.getInputStream());      
                } else {
                    Log.d(TAG, "Web package download not required");
                }
                httpsURLConnection.disconnect();

			} catch(QtkException e) {
				Log.e(TAG, e.getDetailedMessage());
			} catch(Exception e) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
            
			mBusy = false;
			return null;
		}
	}
}
