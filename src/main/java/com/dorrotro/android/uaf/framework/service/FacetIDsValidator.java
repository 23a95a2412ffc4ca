/*
 * Decides whether a caller may use a FIDO UAF App ID, and returns the caller's facet ID if it may.
 * A web origin is reduced to scheme and authority. An Android caller becomes a hash of its signing
 * certificate. When neither yields a facet, an approved browser's referrer is tried. checkFacetID
 * then tries a series of acceptance rules, ending with the App ID's trusted-facets list. That list
 * is fetched over HTTPS, filtered, and cached in SharedPreferences together with an expiry time. A
 * static public-suffix set, loaded once, limits which web facets from the list are kept.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.garletra.android.framework.service.Mfac;
import com.garletra.uaf.ver0100.message.StrictTypeAdapter;
import com.garletra.uaf.ver0100.types.TrustedFacets;
import com.garletra.uaf.ver0100.types.UafException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.HttpClient;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_MULT_CHOICE;
import static java.net.HttpURLConnection.HTTP_OK;

public class FacetIDsValidator {

	private static final String TAG = FacetIDsValidator.class.getSimpleName();
	private static final String ACT_AS_WEB_BROWSER_PERMISSION = "org.fidoalliance.uaf.permissions.ACT_AS_WEB_BROWSER";

	/**
	 * Cached IDs are stored as one string, each followed by a comma; String.split drops the
	 * trailing empty element when the list is read back.
	 */
	private static final String LIST_SPLITER = ",";
	private static final String EXPIRE_TIME = "expireTime";
	private static final String IDS_LIST = "ids";
	private static final String MIME_Content_Type = "application/fido.trusted-apps+json";
	private static final String FIDO_APPID_REDIRECT_AUTHORIZED = "FIDO-AppID-Redirect-Authorized";
	/**
	 * A redirected fetch is retried with redirects+1, and calls stop at a depth of 5, so at most
	 * five redirects are followed.
	 */
	private static final int MAX_REDIRECTS = 5;

	private final Context mContext;
	private final String mAppID;

	/**
	 * Assigned in checkFacetID before updateFacetIDsList or isFacetIdInList runs; both dereference
	 * it, so they must not be called before that assignment.
	 */
	private SharedPreferences mPreferences;
	/**
	 * Static, so the suffix set is loaded by the first instance that needs it and shared by every
	 * later instance.
	 */
	static private Set<String> mPublicSuffixes;

	/**
	 * Gson target for the trusted-apps JSON; Gson fills trustedFacets from the member of the same
	 * name, and leaves it null when that member is absent.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	static class TrustedApps {
		TrustedFacets[] trustedFacets;

		/**
		 * An absent array is invalid, an empty one is valid, and any entry whose own check fails
		 * makes the whole structure invalid.
		 */
		boolean isValid() {

			// No trustedFacets member was parsed
			if (trustedFacets == null) {
				return false;
			}
			if (0 < trustedFacets.length) {
				for (TrustedFacets tf : trustedFacets) {
					if (!tf.isValid()) {
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * checkFacetID walks values() in declaration order, so the cached list is consulted before a
	 * forced refetch; reordering the constants would fetch on every miss first.
	 */
	enum CacheUpdateStrategy {
		CheckDefaultPeriod, ForceUpdate
	}

	public FacetIDsValidator(final String appID, final Context context) {
		this.mContext = context;
		this.mAppID = appID;
	}

	/**
	 * Matches the given key-hash facet ID against the appLinkBrowsers array from AppSDKConfig;
	 * with no such config entry no browser is approved.
	 */
	Boolean browserOK(final String facetID) {
		JsonElement approvedBrowsers = (AppSDKConfig.getInstance(mContext)).get(AppSDKConfig.Key.appLinkBrowsers);
		if (null != approvedBrowsers) {
			JsonArray browsers = approvedBrowsers.getAsJsonArray();
			for (JsonElement obj : browsers) {
				if (facetID.equals(obj.getAsString())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fallback for an App Links launch on API 23+: the referrer package must hash to an approved
	 * browser, and then the referrer URI's origin is checked as the facet. Any failure, including
	 * a reflection error, yields null so the caller can throw its own error.
	 */
	String checkReferrerForAppLinks(final Activity activity, final String appId, final boolean trustedFacet, final Version version) {
		String facetID = null;
		String facetURL = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Logger.d(TAG, "Trying mReferrer for App Links approved browser");
			try {
				if (null != activity) {
					// The referrer package name is read from Activity's private mReferrer field by
					// reflection, because getReferrer() returns a URI rather than a package name.
					Class c = Class.forName("android.app.Activity");
					Field mRef = c.getDeclaredField("mReferrer");
					mRef.setAccessible(true);
					String referrer = (String) mRef.get(activity);
					if (referrer != null) {
						Logger.d(TAG, "Possible browser caller is: " + referrer);
						facetID = hashFacetID(referrer);
						if (browserOK(facetID)) {
							facetURL = activity.getReferrer().toString();
							if (facetURL != null) {
								Logger.d(TAG, "facetURL from getReferrer() is: " + facetURL);
								try {
									URL url = new URL(facetURL);
									facetURL = url.getProtocol() + "://" + url.getAuthority();
									return checkFacetID(facetURL.toLowerCase(), appId, trustedFacet, version);
								} catch (MalformedURLException e) {
									// fall through and return null
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "There was a problem getting the facetURL", e);
			}
		}
		return null;
	}

	/**
	 * With an App ID the caller is a browser acting for a web origin, and the facet is that
	 * normalized origin. Without one the facet is the calling app's key hash. Returns the accepted
	 * facet ID or throws UafException.
	 */
	public String validateCaller(final int pid, final int uid, final Activity activity, String appId, final boolean trustedFacet, final Version version) {
		final String facetID;

		if (appId != null) {
			if (!isHTTPS(appId)) {
				throw new UafException(Outcome.APP_NOT_FOUND, "Origin is not HTTPS.");
			}
			// Untrusted requests are judged by the calling activity's package. Trusted requests
			// are judged by the pid and uid that were passed in.
			if (!trustedFacet) {
				if (!checkCallingActivityPermission(mContext, activity, ACT_AS_WEB_BROWSER_PERMISSION)) {
					throw new UafException(Outcome.FAILURE, "ACT_AS_WEB_BROWSER permission denied");
				}
			} else {
				if (mContext.checkPermission(ACT_AS_WEB_BROWSER_PERMISSION, pid, uid) != PackageManager.PERMISSION_GRANTED) {
					throw new UafException(Outcome.FAILURE, "ACT_AS_WEB_BROWSER permission denied");
				}
			}
			facetID = resolveFacetID(appId);
		} else {
			// May return null when neither the activity nor the uid identifies a package, or when
			// signatures are unavailable.
			facetID = resolveFacetID(uid, activity);
		}

		if (facetID == null) {
			String appLinkFacetID = checkReferrerForAppLinks(activity, appId, trustedFacet, version);

			if (appLinkFacetID != null) {
				return appLinkFacetID;
			}
			throw new UafException(Outcome.APP_NOT_FOUND, "Failed to retrieve facetID");
		}
		return checkFacetID(facetID, appId, trustedFacet, version);
	}

	/**
	 * Acceptance rules, tried in order: blank App ID, exact match with a non-HTTPS App ID, trusted
	 * local request, same host, then membership in the fetched list. The first rule that passes
	 * returns facetID unchanged, and failure of all of them throws.
	 */
	private String checkFacetID(final String facetID, final String appId, final boolean isTrustedFacet, final Version version) {
		Logger.d(TAG, String.format("Checking facet ID: facetID=%s AppID=%s", facetID, mAppID));

		if ((mAppID == null) || (0 == mAppID.length())) {
			Logger.d(TAG, "Facet ID trusted because App ID is blank");
			return facetID;
		}

		// A non-HTTPS App ID must match the facet ID exactly
		if (!isHTTPS(mAppID)) {
			if (!facetID.equals(mAppID)) {
				throw new UafException(Outcome.PROTOCOL_ERROR, "App ID is not HTTPS");
			}
			Logger.d(TAG, "Facet ID trusted because it matches the App ID");
			return facetID;
		}

		if (isTrustedFacet) {
			Logger.d(TAG, "Facet ID trusted because this is a local request");
			return facetID;
		}

		// Check if the host is the same
		try {
			// Because of the appId null check, an Android key-hash facet (appId null) never
			// reaches new URL, which would reject the "android:" scheme.
			if ((appId != null) && (0 == new URL(mAppID).getHost().compareToIgnoreCase(new URL(facetID).getHost()))) {
				Logger.d(TAG, "Facet ID trusted because the host matches the App ID");
				return facetID;
			}
		} catch (MalformedURLException e) {
			throw new UafException(Outcome.APP_NOT_FOUND, "App ID is an invalid URL");
		}

		// Attempt to refresh the facet id list.
		if (Mfac.Instance().getContext() != null) {
			mPreferences = Mfac.Instance().getContext().getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
		} else {
			mPreferences = mContext.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
		}
		// The first pass refetches only if the cache has expired. The second pass always
		// refetches, so a facet missing from stale data still gets a fresh check.
		CacheUpdateStrategy[] allValues = CacheUpdateStrategy.values();
		for (CacheUpdateStrategy policy : allValues) {
			updateFacetIDsList(policy, mAppID, version, 0);
			if (isFacetIdInList(facetID)) {
				Logger.d(TAG, "Facet ID trusted because it is in the list");
				return facetID;
			}
		}

		throw new UafException(Outcome.APP_NOT_FOUND, "Facet ID is not trusted");
	}

	/**
	 * Fetches the trusted-facets document at appId and caches the accepted IDs and the expiry.
	 * Errors are logged, not thrown, and leave an empty list cached with expiry 0, so the next
	 * check fetches again.
	 */
	private void updateFacetIDsList(final CacheUpdateStrategy policy, final String appId, final Version version, final int redirects) {
		// The cache is written on every outcome except a followed redirect
		boolean needToWriteCache = true;
		long expiresAtSeconds = 0;
		// EXPIRE_TIME is stored in milliseconds and compared with the current time; the default 0
		// means a first call always fetches.
		if ((policy == CacheUpdateStrategy.ForceUpdate) || ((policy == CacheUpdateStrategy.CheckDefaultPeriod) && (new Date().getTime() > mPreferences.getLong(EXPIRE_TIME, 0)))) {
			Logger.i(TAG, "Need to update TrustedFacets list based on " + policy + " policy");

			HttpClient http = null;
			StringBuilder idList = new StringBuilder("");
			try {
				http = new HttpClient(appId, HttpClient.HttpMethod.GET);
				final JsonElement allowedProtocols = Mfac.Instance().getConfig().get(AppSDKConfig.Key.allowedSslProtocols);
				http.setAllowedSSLProtocols(allowedProtocols != null ? (new Gson()).fromJson(allowedProtocols, String[].class) : null);
				http.setFollowRedirects(false);
				http.addHeader("Accept", MIME_Content_Type);
				http.sendRequest();

				int responseCode = http.getStatusCode();
				// A 3xx is followed only when FIDO-AppID-Redirect-Authorized is exactly "true" and
				// Location is HTTPS; otherwise the empty list is cached.
				if ((responseCode >= HTTP_MULT_CHOICE) && (responseCode < HTTP_BAD_REQUEST)) {
					Logger.i(TAG, "HTTP response status:" + responseCode);
					String redirectAuthorized = http.getHeader(FIDO_APPID_REDIRECT_AUTHORIZED, 0);
					String url = null;
					if ((null != redirectAuthorized) && (redirectAuthorized.matches("true"))) {
						url = http.getHeader("Location", 0);
					}
					if ((url == null) || (url == null) || (!isHTTPS(url))) {
						Logger.e(TAG, "Missing or incomplete " + FIDO_APPID_REDIRECT_AUTHORIZED + " header");
					} else {
						// The nested call writes the cache itself. Skipping the write here keeps
						// this level's empty list from overwriting that result in the finally
						// block.
						needToWriteCache = false;
						if (redirects >= MAX_REDIRECTS) {
							Logger.e(TAG, "Failed to get FacetIDs list - too much redirections!");
						} else {
							updateFacetIDsList(policy, url, version, redirects + 1);
						}
					}
				} else if (responseCode == HTTP_OK) {
					String response = null;
					// The \A delimiter matches only at input start, so next() returns the whole
					// body as one token.
					final Scanner s = new Scanner(http.getResponse()).useDelimiter("\\A");
					if (s.hasNext()) {
						response = s.next();
					}
					s.close();

					if ((response != null) && (response.length() != 0)) {
						Logger.i(TAG, "facetID file:" + response);
						final Gson gson = StrictTypeAdapter.GsonBuilder().create();
						final TrustedApps list = gson.fromJson(response, TrustedApps.class);
						if (list.isValid()) {
							final TrustedFacets[] facetIds = list.trustedFacets;
							final Version preferredVersion = new Version((short) 1, (short) 0);

							// Filtering uses the original App ID's registrable domain even after a
							// redirect. A suffix-list load failure surfaces as IOException and is
							// handled by the catch below.
							final String leastSpecific = getLeastSpecific(mAppID);
							for (TrustedFacets facetid : facetIds) {
								// Only version 1.0 entries are used
								if (facetid.version.equals(preferredVersion)) {
									// Entries without ids are skipped
									if (facetid.ids != null) {
										final String[] ids = facetid.ids;
										// Merge the validated FacetIDs into a general list
										for (String id : ids) {
											if (validateFacets(id, leastSpecific)) {
												idList.append(id).append(LIST_SPLITER);
											}
										}
									}
								}
							}

							final String expiresHeader = http.getHeader("Expires", 0);
							if (expiresHeader != null) {
								// Without the header expiresAtSeconds stays 0, which makes every
								// later CheckDefaultPeriod pass refetch.
								expiresAtSeconds = getExpires(expiresHeader);
							} else {
								Logger.w(TAG, "\"Expires\" header is missing. An update will be enforced for each request");
							}
						} else {
							Logger.e(TAG, "Trusted apps structure is invalid");
						}
					} else {
						Logger.e(TAG, "The response is empty");
					}
				} else {
					Logger.e(TAG, "Unexpected HTTP response status:" + responseCode);
				}
			} catch (IOException e) {
				Logger.e(TAG, "Failed to retrieve TrustedFacets list", e);
			} catch (JsonParseException e) {
				Logger.e(TAG, "Failed at parsing TrustedFacets JSON", e);
			} catch (CertificateEncodingException e) {
				Logger.e(TAG, "Failed to encode HTTPS certificate.", e);
			} finally {
				// Runs after success and after caught errors alike, so a failed fetch replaces the
				// previous list with an empty one.
				if (needToWriteCache) {
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putString(IDS_LIST, idList.toString());
					editor.putLong(EXPIRE_TIME, expiresAtSeconds);
					editor.apply();
					Logger.i(TAG, "Updated Preferences:\n" + mPreferences.getAll());
				}
			}
		} else {
			Logger.i(TAG, "TrustedFacets list is up to date.");
		}
	}

	/**
	 * Hex-encodes the SHA-1 of mAppID in lowercase. Returns null if SHA-1 is unavailable.
	 */
	private String getPreferenceFileName() {
		String preferenceFileName = null;
		try {
			final StringBuilder hash = new StringBuilder();
			final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

			sha1.update(mAppID.getBytes(Charsets.utf8Charset), 0, mAppID.length());

			for (byte b : sha1.digest()) {
				// The high nibble is emitted first, so byte 0x3c becomes "3c".
				for (int i = 1; i >= 0; --i) {
					final int digit = (b >>> (i * 4)) & 0xf;
					if ((digit >= 0) && (digit <= 9)) {
						hash.append((char) ('0' + digit));
					} else {
						hash.append((char) ('a' + (digit - 10)));
					}
				}
			}
			preferenceFileName = hash.toString();
			Logger.i(TAG, "Preferences file name:" + preferenceFileName);
		} catch (NoSuchAlgorithmException e) {
			Logger.w(TAG, "Failed to generate preference file name", e);
		}
		return preferenceFileName;
	}

	/**
	 * A cached ID matches when its scheme and authority equal the facet's case-insensitively, or
	 * when it equals facetID exactly. Exact matching is what lets key-hash IDs, which are not
	 * URLs, match.
	 */
	private boolean isFacetIdInList(final String facetID) {
		final String ids = mPreferences.getString(IDS_LIST, null);

		String facetURL = null;
		try {
			URL url = new URL (facetID);
			facetURL = url.getProtocol() + "://" + url.getAuthority();
			Logger.d(TAG, "facetURL scheme+host+port: " + facetURL);
		} catch (MalformedURLException e) {
			// ignore
		}

		if ((ids == null) || 0 == ids.length()) {
			Logger.i(TAG, "IDS list is empty");
			return false;
		} else {
			// An ID that cannot be parsed as a URL skips the origin comparison but still gets the
			// exact comparison below.
			String[] Ids = ids.split(LIST_SPLITER);
			for (String Id : Ids) {
				if (facetURL != null) {
					try {
						URL url = new URL (Id);
						String cachedURL = url.getProtocol() + "://" + url.getAuthority();
						if (facetURL.equalsIgnoreCase(cachedURL)) {
							return true;
						}
					} catch (MalformedURLException e) {
						// ignore
					}
				}

				if (facetID.equals(Id)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * getCallingPackage is tried first. When it is null, the first package registered for the uid
	 * is used. Null results propagate so that validateCaller can try the referrer fallback.
	 */
	private String resolveFacetID(final int uid, final Activity activity) {
		final PackageManager packageManager = mContext.getPackageManager();

		String packageName = null;
		if (activity != null) {
			packageName = activity.getCallingPackage();
		}

		if (packageName == null) {
			final String[] packages = packageManager.getPackagesForUid(uid);
			if (packages == null) {
				return null;
			}
			try {
				PackageInfo pInfo = packageManager.getPackageInfo(packages[0], 0);
				packageName = pInfo.packageName;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e(TAG, "Failed to get packageName", e);
				return null;
			}
		}
		return hashFacetID(packageName);
	}

	/**
	 * Builds "android:apk-key-hash:" followed by the unpadded, unwrapped Base64 of the SHA-1 of
	 * the first signing certificate. Returns null for an unknown package or an empty signature
	 * array.
	 */
	private String hashFacetID(final String packageName) {
		String facetID = null;
		PackageManager packageManager = mContext.getPackageManager();
		try {
			Signature[] sigs = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			if (sigs.length > 0) {
				byte[] cert = sigs[0].toByteArray();
				MessageDigest sha1 = MessageDigest.getInstance("SHA1");
				sha1.update(cert);
				facetID = "android:apk-key-hash:" + Base64.encodeToString(sha1.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			Logger.e(TAG, "Failed to generate FacetID for " + packageName, e);
		}
		return facetID;
	}

	// Reduces the origin to scheme and authority, drops an explicit https
	// port 443 and ends it with a slash.
	private static String resolveFacetID(final String facetID) {
			String facetString = facetID;
			String fID = null;
			try {
				URI facetURI = new URI(facetID);
				String uriPath = facetURI.getRawPath();

				// Keep only the part before the path, which starts after the authority
				if (uriPath.length() > 0) {
					facetString = facetString.substring(0, facetString.indexOf(uriPath, facetString.indexOf("//") + 2));
				}
				int uriPort = facetURI.getPort();

				// If a port was specified
				if (uriPort != -1) {
					// Strip the default https port
					if (facetURI.getScheme().equalsIgnoreCase("https")) {
						if (uriPort == 443) {
							facetString = facetString.split(":443")[0];
						}
					}
				}
				if (!facetString.endsWith("/")) {
					facetString += "/";
				}
				fID = facetString;

			} catch (URISyntaxException e) {
				Logger.e(TAG,"Error while resolving FacetID",e);
			}
			return fID;
		}

	/**
	 * Any string that java.net.URL cannot parse counts as not HTTPS instead of throwing.
	 */
	private static boolean isHTTPS(final String facetID) {
		boolean result = false;
		try {
			final URL url = new URL(facetID);
			result = "https".equals(url.getProtocol());
		} catch (MalformedURLException e) {
            Logger.w(TAG, facetID + " Invalid URL.");
        } catch (Exception e) {
            Logger.e(TAG, "Error while checking URL protocol is https or not", e);
        }
		return result;
	}

	/**
	 * True only when the calling package both requested the permission and has it granted. A null
	 * activity, an unknown package, or missing arrays all give false.
	 */
	private static boolean checkCallingActivityPermission(final Context context, final Activity activity, final String permissionNeeded) {

		final PackageManager packageManager = context.getPackageManager();
		if (activity == null)
			return false;

		String packageName = activity.getCallingPackage();

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			String[] packagePermissions = packageInfo.requestedPermissions;
			int[] permissionFlags = packageInfo.requestedPermissionsFlags;
			if ((packagePermissions != null) && (permissionFlags != null)) {
				// requestedPermissions and requestedPermissionsFlags are parallel arrays; the
				// bound on both lengths keeps the index valid for each.
				for (int i = 0; i < packagePermissions.length && i < permissionFlags.length; i++) {
					if (packagePermissions[i].equals(permissionNeeded)
							&& (permissionFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, "Failed to get requestedPermissions for " + packageName, e);
		}
		return false;
	}

	private static long getExpires(final String dateStr) {
		// Converts the Expires header date (e.g. "EEE, dd MMM yyyy HH:mm:ss zzz")
		// to milliseconds since January 1, 1970.
		long expiresAtDate = -1;

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
			Date d1 = dateFormat.parse(dateStr);
			expiresAtDate = d1.getTime();
		} catch (ParseException e) {
			Logger.e(TAG, "Error while getting expires", e);
			// An unparsable date makes the cache valid for one minute from now.
			expiresAtDate = new Date().getTime() + 60000; // 1 minute
		}
		return expiresAtDate;
	}

	// Public Suffix List (PSL) support
	private Set<String> loadPSL() throws IOException {

		// Get the text file from the raw resource folder
		BufferedReader inputReader = null;
		Set<String> suffixes = new HashSet<>();
		try {
			// Reads the raw resource named "psl" line by line, with each line taken as one suffix
			// entry.
			int id = mContext.getResources().getIdentifier("psl", "raw", mContext.getPackageName());
			InputStream inputStream = mContext.getResources().openRawResource(id);
			inputReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.utf8Charset));
			String line;
			while ((line = inputReader.readLine()) != null) {
				suffixes.add(line);
			}

		} finally {
			if (inputReader != null) {
				inputReader.close();
			}
		}
		return suffixes;
	}

	/**
	 * Key-hash IDs are always accepted. Web IDs must be HTTPS and must be on the App ID's
	 * registrable domain or a subdomain of it. With no registrable domain, every web ID is
	 * rejected.
	 */
	private boolean validateFacets(String facetId, String leastSpecific) {
		if (facetId.startsWith("android:apk-key-hash:")) {
			return true;
		}
		if (!isHTTPS(facetId)) {
			return false;
		}

		if (leastSpecific == null)
			return false;

		try {
			URL url = new URL(facetId);
			// With leastSpecific "example.com", host "a.example.com" passes and "badexample.com"
			// fails, because the suffix test requires the leading dot.
			return url.getHost().equals(leastSpecific) || url.getHost().endsWith("." + leastSpecific);
		} catch (MalformedURLException e) {
			Logger.e(TAG, "Failed to parse URL", e);
		}
		return false;
	}

	// Returns the App ID's registrable domain: the longest trailing part of its host that is in
	// the public suffix list, with the label before it
	private String getLeastSpecific(String appId) throws IOException {

		String leastSpecific = null;

		if (mPublicSuffixes == null) {
			mPublicSuffixes = loadPSL();
		}

		URL url = new URL(appId);
		String host = url.getHost();

		String domain = host;
		int position = -1;
		// For host "a.b.example.co.uk" with "co.uk" in the set, the loop tries the full host, then
		// "b.example.co.uk", then "example.co.uk", then "co.uk". On that match it returns the
		// previous candidate, "example.co.uk". With no match it returns null.
		do {
			position++;
			host = host.substring(position);
			if (mPublicSuffixes.contains(host)) {
				leastSpecific = domain;
				return leastSpecific;
			}
			domain = host;
			position = host.indexOf('.');
		} while (position != -1);
		return leastSpecific;
	}
}
