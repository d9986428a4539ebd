package com.meltarix.portal.android.lib.marktjagd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.meltarix.portal.android.android.lib.R;
import com.meltarix.portal.android.lib.marktjagd.exception.BrochureNotFoundException;
import com.meltarix.portal.android.lib.marktjagd.exception.ImageNotFoundException;
import com.meltarix.portal.android.lib.marktjagd.exception.MarktJagdInitFailedException;
import com.meltarix.portal.android.lib.marktjagd.exception.ZipCodeNotFoundException;
import com.meltarix.portal.android.lib.util.Io;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Client for the Marktjagd brochure service using basic auth. Every request uses a blocking
 * execute(), including the one the constructor makes, so it must not run on the main thread.
 */
@SuppressWarnings("unused")
public class MarktJagdClient {

	/** The LOG_TAG is used for Logcat debugging */
	public static final String LOG_TAG = "MarktJagd";

	/** The socket time out for the http stack in MilliSeconds */
	public static final int TIMEOUT_SOCKET = 30000;

	/** The connection time out for the http stack in MilliSeconds */
	public static final int TIMEOUT_CONNECTION = 30000;

	/**
	 * Scale factor applied to the view width when requesting page images
	 */
	public static final double IMAGE_SCALE_FACTOR = 1.4;

	/** The tracking bugs cachebuster placeholder */
	public static final String TRACKING_BUG_CACHEBUSTER = "%%CACHEBUSTER%%";

	/** Url to the marktjagd service. */
	protected static String baseUrl = "";

	/** The request mapper */
	protected final ObjectMapper mapper;

	/** Your Marktjagd userName */
	protected String userName;

	/** Your Marktjagd passWord */
	protected String passWord;

	/** The current ZipCode assigned to Marktjagd */
	protected ZipCode zipCode;

	/** The tracker for marktjagd user tracking */
	protected MarktJagdTracker tracker;

	/** The httpclient. */
	private OkHttpClient httpClient;

	/**
	 * Initialises the Marktjagd service from string resources. We do not
	 * care about the location permission, we get a GPS based on a current
	 * saved zip code. The GPS information is used for brochure querys.
	 * 
	 * @param context
	 *            Context context.
	 * @param userId
	 *            The UserID.
	 * @param region
	 *            The region.
	 * @param zipCodeString
	 *            The zip code to resolve.
	 * @throws MarktJagdInitFailedException
	 *             If init fails
	 */
	public MarktJagdClient(Context context, String userId, String region, String zipCodeString)
			throws MarktJagdInitFailedException {
		if (context == null) {
			throw new MarktJagdInitFailedException("Context does never be null");
		}
		// baseUrl is static, so all instances share the value set by the most recently constructed
		// client.
		this.userName = context.getString(R.string.freereader_user);
		this.passWord = context.getString(R.string.freereader_pass);
		baseUrl = context.getString(R.string.freereader_url);

		if (TextUtils.isEmpty(this.userName) || TextUtils.isEmpty(this.passWord) || TextUtils.isEmpty(baseUrl)) {
			throw new MarktJagdInitFailedException("Username or Password was empty");
		}

        // Must exist before the zip code lookup below, which is this constructor's first request.
        httpClient = createHttpClient(context.getApplicationContext());
        if (this.httpClient == null) {
            throw new MarktJagdInitFailedException("Marktjagd failed to create an HTTPClient");
        }

		// Must be set up before the lookup, which parses with it. Unknown JSON fields are ignored
		// rather than failing the parse.
		this.mapper = new ObjectMapper();
		this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		// A failed lookup aborts construction, so a client never exists without a resolved zip
		// code.
		try {
			zipCode = getGPSFromZipCode(zipCodeString);
		} catch (ZipCodeNotFoundException e) {
            Timber.i(e, "Zipcode couldnt be retrieved");
			throw new MarktJagdInitFailedException(e.getMessage());
		}
		// Created last because it receives this client and the resolved zip code.
		tracker = new MarktJagdTracker(context, this, userId, region, zipCode);
	}

    /**
     * Returns null if setup throws, and the constructor turns that into
     * MarktJagdInitFailedException.
     */
    protected OkHttpClient createHttpClient(Context context) {
        OkHttpClient client = null;
        try {
            final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            client = new OkHttpClient();

            client.setConnectTimeout(TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS);
            client.setWriteTimeout(TIMEOUT_SOCKET, TimeUnit.MILLISECONDS);
            client.setReadTimeout(TIMEOUT_SOCKET, TimeUnit.MILLISECONDS);
            // Redirects are not followed, so a 3xx reaches the callers as a non-200 status and is
            // treated as a failure.
            client.setFollowRedirects(false);

            // Credentials are added only after the server answers 401, and OkHttp then retries
            // with the header. A proxy challenge gets null and is not answered.
            client.setAuthenticator(new Authenticator() {
                @Override
                public Request authenticate(Proxy proxy, Response response) throws IOException {
                    Request request = response.request();
                    return request.newBuilder()
                            .header("Authorization", Credentials.basic(userName, passWord)).build();
                }

                @Override
                public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error: ", e);
        }

        return client;
    }

	/**
	 * Returnes a BrochureResult for a given BrochureID.
	 *
	 * @param brochureID
	 *            the brochure id
	 * @param zipCode
	 *            the zip code
	 * @return the brochure
	 * @throws BrochureNotFoundException
	 *             If brochure cant be found.
	 */
	@SuppressWarnings("deprecation")
	public BrochureResult getBrochure(int brochureID, ZipCode zipCode) throws BrochureNotFoundException {
		// Any non-200 status, I/O error or parse error ends in BrochureNotFoundException. Null is
		// never returned.
		Brochure brochure = null;
        Request.Builder requestBuilder = new Request.Builder();
        // With ID 42 and a location of 52.5, 13.4 the path is
        // /offers/brochures/42?geo=52.5,13.4&with_store=true.
        requestBuilder.url(baseUrl + "/offers/brochures/" + brochureID + "?geo=" + zipCode.getLatitude() + ","
                + zipCode.getLongitude() + "&with_store=true");
        requestBuilder.addHeader("Accept", "application/json");

		InputStream in = null;
		try {
            Response httpResponse = httpClient.newCall(requestBuilder.build()).execute();
            int statusCode = httpResponse.code();
			if (statusCode == 200) {
				in = httpResponse.body().byteStream();
				brochure = mapper.readValue(in, Brochure.class);
			} else {
				httpResponse.body().close();
				Log.e(LOG_TAG, "Server answered with response: " + statusCode);
				Log.e(LOG_TAG, "Could not get brochure");
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "could not get brochure: ", e);
		} finally {
			// in is still null here unless the status was 200.
			Io.closeQuietly(in);
		}
		if (brochure == null) {
			throw new BrochureNotFoundException("The Brochure with ID: " + brochureID + " could not be received");
		}
		return new BrochureResult(brochure);
	}

	/**
	 * Returnes a brochure for a given BrochureID.
	 *
	 * @param brochureID
	 *            the brochure id
	 * @return the brochure
	 * @throws BrochureNotFoundException
	 *             Thrown if brochure was not found
	 */
	@SuppressWarnings("deprecation")
	public BrochureResult getBrochure(int brochureID) throws BrochureNotFoundException {
		// Uses the zip code resolved at construction.
		return getBrochure(brochureID, zipCode);
	}

	/**
	 * Gets the gps from a specified zip code.
	 * 
	 * @param zipCode
	 *            String zipCode.
	 * 
	 * @return : GPS
	 * @throws ZipCodeNotFoundException
	 *             If no information for the zip code could be received
	 */
	protected ZipCode getGPSFromZipCode(String zipCode) throws ZipCodeNotFoundException {
		// Only the first entry of result.zipcodes is used.
		ZipCode zipCodeObj = null;
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(baseUrl + "/zipcodes?title=" + zipCode);
        requestBuilder.addHeader("Accept", "application/json");

		InputStream in = null;
		try {
            Response httpResponse = httpClient.newCall(requestBuilder.build()).execute();
            int statusCode = httpResponse.code();
			if (statusCode == 200) {
				in = httpResponse.body().byteStream();
				JsonNode rootNode = mapper.readTree(in);
				JsonNode firstResult = rootNode.get("result").get("zipcodes").get(0);
				// An empty zipcodes array yields null here, which leads to
				// ZipCodeNotFoundException below.
				if (firstResult != null) {
					zipCodeObj = mapper.readValue(firstResult.traverse(), ZipCode.class);
				}
			} else {
				httpResponse.body().close();
				Log.e(LOG_TAG, "Server answered with response: " + statusCode);
				Log.e(LOG_TAG, "Could not get GPS for " + zipCode);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "could not get offers: ", e);
		} finally {
			Io.closeQuietly(in);
		}
		if (zipCodeObj == null) {
			throw new ZipCodeNotFoundException("The ZipCode: " + zipCode + " was not found, couldnt get any information");
		}
		return zipCodeObj;
	}

	/**
	 * Returnes a Bitmap for the given URL parameters
	 * 
	 * @param baseUrl
	 *            The base url without ID and Resolution settings.
	 * @param imageId
	 *            The imageID this correspondes to the ID of page
	 * @param width
	 *            The Width the Bitmap should have
	 * @param height
	 *            The height the Bitmap should have
	 * 
	 * @return The Bitmap, or null if it couldnt be decoded
	 * @throws ImageNotFoundException
	 *             If the ressource couldnt be received
	 */
	@SuppressWarnings("deprecation")
	public Bitmap getImage(String baseUrl, int imageId, int width, int height, String imageType)
			throws ImageNotFoundException {
        Request.Builder requestBuilder = new Request.Builder();
        // This baseUrl is the parameter, not the static field, and is given without a scheme. For
        // imageId 7 at 560x784 as jpg the path ends in /7_560x784_fillFFFFFF.jpg.
        requestBuilder.url("https://" + baseUrl + "/" + imageId + "_" + width + "x" + height + "_fillFFFFFF." + imageType);

		Bitmap bm = null;
		InputStream in = null;
		try {
            Response response = httpClient.newCall(requestBuilder.build()).execute();
            int statusCode = response.code();
			if (statusCode == 200) {
				in = response.body().byteStream();
				// decodeStream returns null for undecodable data, so a 200 response can still
				// return null instead of throwing.
				bm = BitmapFactory.decodeStream(in);
				return bm;
			} else {
				response.body().close();
				Log.e(LOG_TAG, "Server answered with response: " + statusCode);
				Log.e(LOG_TAG, "Could not get image");
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Fehler: ", e);
		} finally {
			Io.closeQuietly(in);
		}

		// Reached for every non-200 status and every I/O error.
		throw new ImageNotFoundException("The requested Image could not be received from the Server");
	}

	/**
	 * Convenience method as it takes the width of the view and a current
	 * page of a brochure loads the image to display. DONT TALK, JUST DO IT!
	 * 
	 * @param width
	 *            Width of the view the image should displayed.
	 * @param currentPosition
	 *            The current page.
	 * @param currentBrochure
	 *            The brochureresult to show
	 * @throws ImageNotFoundException
	 *             When the image cant be received
	 */
	public Bitmap getPageBitmap(int width, int currentPosition, BrochureResult currentBrochure)
			throws ImageNotFoundException {

		// Blocking variant. It throws unless the brochure has pages and the position is below the
		// page count.
		if (currentBrochure.hasBrochurePages() && currentPosition < currentBrochure.getBrochurePageCount()) {
			int imageMaxWidth = currentBrochure.getBrochurePageImageWidth(currentPosition);
			int imageMaxHeigth = currentBrochure.getBrochurePageImageHeight(currentPosition);
			// The request is 1.4 times the view width, capped at the page's own width. A 400 px
			// view asks for 560, and a 500x700 page caps that at 500 with height 700.
			int scaledWidth = (int) (width * IMAGE_SCALE_FACTOR);
			if (scaledWidth > imageMaxWidth) {
				scaledWidth = imageMaxWidth;
			}
			// The cast comes before the division so the ratio keeps its fraction. Integer 700/500
			// would give 1.
			float ratio = (float) imageMaxHeigth / imageMaxWidth;
			int height = (int) (scaledWidth * ratio);
			return getImage(currentBrochure.getBrochurePageBaseUrl(currentPosition),
					currentBrochure.getBrochurePageImageId(currentPosition), scaledWidth, height,
					currentBrochure.getBrochurePageImageType(currentPosition));

		} else if (!currentBrochure.hasBrochurePages()) {
			throw new ImageNotFoundException("Brochure does not have any page");
		} else if (currentPosition >= currentBrochure.getBrochurePageCount()) {
			throw new ImageNotFoundException("Brochure page is out of range");
		} else {
			throw new ImageNotFoundException("Brochure page could not be found");
		}
	}

	/**
	 * Convenience method as it takes the width of the imageview and a current
	 * page of a brochure loads the image to display. DONT TALK, JUST DO IT!
	 * 
	 * @param context
	 *            The activity or application context
	 * @param imageView
	 *            The imageView the image will display to
	 * @param width
	 *            Width of the view the image should displayed.
	 * @param currentPosition
	 *            The current page.
	 * @param currentBrochure
	 *            The brochureresult to show
	 * @throws ImageNotFoundException
	 *             When the image cant be received
	 */
	public void getPageBitmap(Context context, ImageView imageView, int width, int currentPosition,
			BrochureResult currentBrochure, Callback callback) throws ImageNotFoundException {
		// Same sizing as the blocking variant, but it returns at once and reports the load through
		// callback.
		if (currentBrochure.hasBrochurePages() && currentPosition < currentBrochure.getBrochurePageCount()) {
			int imageMaxWidth = currentBrochure.getBrochurePageImageWidth(currentPosition);
			int imageMaxHeigth = currentBrochure.getBrochurePageImageHeight(currentPosition);
			float ratio = (float) imageMaxHeigth / imageMaxWidth;
			int scaledWidth = (int) (width * IMAGE_SCALE_FACTOR);
			if (scaledWidth > imageMaxWidth) {
				scaledWidth = imageMaxWidth;
			}
			int height = (int) (scaledWidth * ratio);

			getImageWithPicasso(context, imageView, currentBrochure.getBrochurePageBaseUrl(currentPosition),
					currentBrochure.getBrochurePageImageId(currentPosition), scaledWidth, height,
					currentBrochure.getBrochurePageImageType(currentPosition), callback);
		} else if (!currentBrochure.hasBrochurePages()) {
			throw new ImageNotFoundException("Brochure does not have any page");
		} else if (currentPosition >= currentBrochure.getBrochurePageCount()) {
			throw new ImageNotFoundException("Brochure page is out of range");
		} else {
			throw new ImageNotFoundException("Brochure page could not be found");
		}
	}

	/**
	 * Convenience method for loading a brochure/pages at the given positions to
	 * a given imageView. THIS IS ASYNCRONOUSLY LOADED WITH PICASSO! DONT TALK,
	 * JUST DO IT!
	 * 
	 * @param context
	 *            The given context.
	 * @param imageView
	 *            The target ImageView.
	 * @param baseUrl
	 *            The baseURL.
	 * @param imageId
	 *            The imageID.
	 * @param width
	 *            The width that you want to have.
	 * @param height
	 *            The height that you want yo have.
	 * @param imageType
	 *            The image type.
	 * @param callback
	 *            The callback.
	 */
	public void getImageWithPicasso(Context context, ImageView imageView, String baseUrl, int imageId, int width,
			int height, String imageType, Callback callback) {
		// Picasso.with returns the shared instance, so turning off indicators here affects every
		// user of it.
		Picasso p = Picasso.with(context);
		p.setIndicatorsEnabled(false);
		p.load("https://" + baseUrl + "/" + imageId + "_" + width + "x" + height + "_fillFF0000." + imageType).into(
				imageView, callback);
	}

	/**
	 * Gets the {@link OkHttpClient}.
	 * 
	 * @return The OkHttpClient.
	 */
	OkHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Tracks open impression.
	 * 
	 * @param context
	 *            The context to user
	 * @param brochure
	 *            The brochure result
	 */
	public void trackOpenImpression(Context context, BrochureResult brochure) {
		// Given the static baseUrl, which is shared by all instances.
		tracker.trackOpenImpression(context, brochure, baseUrl);

		if (brochure.hasTrackingBugs()) {
			List<String> trackingUrls = brochure.getTrackingsBugs();
			for (String trackingUrl : trackingUrls) {
				// Every placeholder is replaced with the current time in milliseconds, so each
				// call produces a distinct URL.
				String toTrack = trackingUrl.replace(TRACKING_BUG_CACHEBUSTER, String.valueOf(System.currentTimeMillis()));
				tracker.trackSingleUrl(context, toTrack);
			}
		}
	}

	/**
	 * Tracks show impression.
	 * 
	 * @param context
	 *            The context to use
	 * @param brochure
	 *            The brochure
	 * @param pageToTrack
	 *            The page to track
	 */
	public void trackShowImpression(Context context, BrochureResult brochure, int pageToTrack) {
		tracker.trackShowImpression(context, brochure, baseUrl, pageToTrack);
	}

	/**
	 * Tracks the show duration.
	 * 
	 * @param context
	 *            The context to use.
	 * @param brochure
	 *            The brochure.
	 * @param pageToTrack
	 *            The page to track
	 * @param durataion
	 *            The duration.
	 */
	public void trackShowDuration(Context context, BrochureResult brochure, int pageToTrack, int durataion) {
		tracker.trackShowDuration(context, brochure, pageToTrack, durataion);

	}

	/**
	 * Tracks store impression.
	 * 
	 * @param context
	 *            The context to use.
	 * @param brochure
	 *            The brochure.
	 */
	public void trackStoreImpression(Context context, BrochureResult brochure) {
		tracker.trackStoreImpression(context, brochure, baseUrl);

	}

	/**
	 * Tracks an UIM event.
	 * 
	 * @param context
	 *            The context to use.
	 * @param EVENT_ID
	 *            The EventID to track.
	 * @param brochure
	 *            The brochure
	 * @param page
	 *            The page.
	 * @param pageDurantion
	 *            The duration per page.
	 */
	public void trackUimEvent(Context context, int EVENT_ID, BrochureResult brochure, int page, int pageDurantion) {
		tracker.trackUimEvent(context, EVENT_ID, brochure, page, pageDurantion);
	}
}
