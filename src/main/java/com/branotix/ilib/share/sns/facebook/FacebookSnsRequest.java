/*
 * Connects the app's generic social-network requests to the Facebook Android SDK. It publishes
 * photo, link and fitness posts through a share dialog, and reads the user's profile, friend lists
 * and profile pictures through Graph API calls. Each read first runs a login check against the
 * session from FbLoginProvider; getPerson also rejects an empty user ID before that check. Results
 * and errors reach the caller as response objects passed to ResultCallback.onResult, when a
 * callback is given. Publishing keeps the dialog's CallbackManager in an instance field, so the
 * host must forward activity results to onActivityResult for the share outcome to arrive.
 */
package com.branotix.ilib.share.sns.facebook;

import sns.ActivityPost;
import sns.AppContext;
import sns.LinkContent;
import sns.PhotoContent;
import sns.PhotoItem;
import sns.SnsContent;
import sns.SnsPerson;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.branotix.ilib.share.sns.SnsException;
import com.branotix.ilib.share.sns.SnsRequest;

import logging.Logger;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookNetworkException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import util.DateFormatter;
import util.ShareContext;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements communication with Facebook SNS.
 */
class FacebookSnsRequest implements SnsRequest
{
	private static final String TAG = FacebookSnsRequest.class.getSimpleName();

	/**
	 * Static, so it is shared by all instances; the constructor sets it once, picking one of two
	 * names from the package-name suffix.
	 */
	private static String appName = null;
	/**
	 * Replaced on every createShareDialog call, so onActivityResult only reaches the callbacks of
	 * the most recently created dialog.
	 */
	private CallbackManager callbackManager;

	FacebookSnsRequest()
	{
		if (appName == null) {
			synchronized (FacebookSnsRequest.class) {
				// Checked again under the class lock so that two threads constructing the first
				// instance at the same time do not both assign it.
				if (appName == null) {
					appName = AppContext.context.getPackageName().endsWith("action.ilife") ?
							"igotulife" :
							"pqrsfitlog";
				}
			}
		}
	}

	/**
	 * Validates a fitness post in order: kind present, stats present and valid, then time range.
	 * It logs the first failure and returns false, or returns true when all pass.
	 */
	private static boolean checkFitnessParams(ActivityPost content)
	{
		String error;

		if (content.getKind() == null) {
			error = "[SNS:FB] checkFitnessParams, no sport type!";
		}
		else {
			ActivityPost.ActivityStats stats = content.getStats();

			if (stats == null || !stats.isValid()) {
				error = "[SNS:FB] checkFitnessParams, invalid summary data!";
			}
			else {
				long	start = content.getStartTime();
				long	end = content.getEndTime();

				// An empty range is accepted: start=end=1000 passes, while start=0 or end=999 with
				// start=1000 fails.
				if (start > 0 && end >= start) {
					return true;
				}
				else {
					error = "[SNS:FB] checkFitnessParams, invalid time range!";
				}
			}
		}

		Logger.warn(TAG, error);
		return false;
	}

	/**
	 * Returns null when the stored session has a token, has not expired and holds perm; otherwise
	 * returns an SnsException for the first failed check, in that order, with codes 6, 2 and 7.
	 */
	private SnsException checkLoginPermission(int perm)
	{
		Logger.debug(TAG, "[SNS:FB] checkLoginPermission, perm=" + perm);

		SnsException	error = null;
		FbLoginProvider provider = FbLoginProvider.getInstance();
		FbSession		session = (FbSession)provider.getSession();

		Logger.debug(TAG, "[SNS:FB] Last login=" + session);
		if (session == null || session.getToken() == null) {
			error = new SnsException(6, "Not login!");
			Logger.warn(TAG, "[SNS:FB] Not login!");
		}
		else if (session.isExpired()) {
			error = new SnsException(2, "Login has expired!");
			Logger.warn(TAG, "[SNS:FB] Login has expired!");
		}
		else if (!session.hasPermission(perm)) {
			error = new SnsException(7, "Permission denied or leaked!");
			Logger.warn(TAG, "[SNS:FB] Permission denied or leaked!");
		}

		return error;
	}

	/**
	 * Builds an SnsPerson from a Graph user object. The JSON "id" wins over userId, and userId is
	 * only the fallback when the key is absent.
	 */
	private static SnsPerson constructSnsPerson(String userId, JSONObject jsonUser, int src)
	{
		Logger.debug(TAG, "constructSnsPerson, json=" + jsonUser);
		String	name = jsonUser.optString("name"),
				gender = jsonUser.optString("gender"),
				id = jsonUser.optString("id", userId);
		// optString returns an empty string for a missing key, so an absent or unrecognised gender
		// maps to -1; "male" gives 1 and "female" gives 0.
		int		gen = gender.equals("male") ? 1
				:
				gender.equals("female") ? 0 : -1;
		SnsPerson person = new SnsPerson(id, name, gen, src);

		// Passing null as the default keeps locale and email null when the keys are absent, rather
		// than empty strings.
		person.locale = jsonUser.optString("locale", null);
		person.email = jsonUser.optString("email", null);

		return person;
	}

	/**
	 * Never returns null: a null array gives an empty list. JSON nulls, non-object entries and
	 * persons failing isValid are skipped, so the result can be shorter than the input.
	 */
	private static List<SnsPerson> parsePersonList(JSONArray jsonUsers, int src)
	{
		List<SnsPerson> users = new ArrayList<SnsPerson>();

		if (jsonUsers != null) {
			for (int i = 0; i < jsonUsers.length(); i++) {
				if (!jsonUsers.isNull(i)) {
					JSONObject jsonUser = jsonUsers.optJSONObject(i);

					if (jsonUser != null) {
						SnsPerson user = constructSnsPerson(null, jsonUser, src);

						if (user != null && user.isValid()) {
							users.add(user);
						}
					}
				}
			}
		}

		return users;
	}

	/**
	 * Creates the response type through its public (SnsRequest, SnsException) constructor, passing
	 * the converted Graph error or null on success. If reflection fails, it logs the failure and
	 * returns null, and the Graph callbacks then pass that null on to the caller.
	 */
	private <T extends Response> T constructResponse(GraphResponse graphResp, Class<T> clazz)
	{
		T				resp = null;
		FacebookRequestError fbError = graphResp.getError();

		try {
			Constructor<T> creator = clazz.getConstructor(SnsRequest.class, SnsException.class);

			if (fbError == null) {
				resp = creator.newInstance(this, null);
			}
			else {
				SnsException error = toSnsException(fbError.getException());

				resp = creator.newInstance(this, error);
			}
		}
		catch (Exception e) {
			Logger.error(TAG, "constructResponse, error", e);
		}

		return resp;
	}

	/**
	 * Returns null for a null exception, which downloadUserPhoto relies on to detect success.
	 * Network errors are tested first, so a network exception whose text contains "OAuthException"
	 * still gets code 1. Authorization errors, or any exception whose text contains that marker,
	 * get 2; cancellation gets 3; anything else uses the uncoded constructor.
	 */
	static SnsException toSnsException(Exception e)
	{
		SnsException error = null;

		if (e != null) {
			String msg = e.toString();

			if (e instanceof FacebookNetworkException) {
				error = new SnsException(1, msg, e);
			}
			else if (e instanceof FacebookAuthorizationException || msg.contains("OAuthException")) {
				error = new SnsException(2, msg, e);
			}
			else if (e instanceof FacebookOperationCanceledException) {
				error = new SnsException(3, msg, e);
			}
			else {
				error = new SnsException(msg, e);
			}
		}

		return error;
	}

	/**
	 * Keeps only the link content's photos; no other property of the LinkContent is copied into
	 * the result.
	 */
	private PhotoContent convertToPhotoContent(LinkContent linkContent)
	{
		PhotoContent.Builder builder = new PhotoContent.Builder();

		builder.setPhotos(linkContent.getPhotos());
		return builder.build();
	}

	/**
	 * Attaches the dialog to the fragment when there is one, else the activity, else the host from
	 * getHost(false). It then creates a fresh CallbackManager whose PublishCallback reports the
	 * share outcome.
	 */
	private ShareDialog createShareDialog(ShareContext context, final String actionName, final ResultCallback callback)
	{
		ShareDialog dialog;

		if (context.getFragment() != null) {
			dialog = new ShareDialog(context.getFragment());
		}
		else if (context.getActivity() != null) {
			dialog = new ShareDialog(context.getActivity());
		}
		else {
			dialog = new ShareDialog(context.getHost(false));
		}

		this.callbackManager = CallbackManager.Factory.create();
		dialog.registerCallback(this.callbackManager, new PublishCallback(actionName, callback));
		return dialog;
	}

	private static int dpToPx(int dp)
	{
		float density = AppContext.context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 100 dp at density 2.75 gives 275.5, truncated to 275; at
		// density 1.5 it gives 150.
		return (int)(dp * density + 0.5f);
	}

	private static boolean isHexId(String id)
	{
		// The whole string must be hex digits: "12345" and "a1F" match, "john.doe" does not, and
		// an empty string does not because of the "+".
		return id.matches("[0-9a-fA-F]+");
	}

	/**
	 * Downloads the profile picture for userId into resp.person.photo and then reports resp
	 * through the callback. A response is created when none is given.
	 */
	private void downloadUserPhoto(
			final String userId, boolean cacheable,
			PersonResponse resp, final ResultCallback callback)
	{
		Logger.debug(TAG, "[SNS:FB] sendGetUserPhotoRequest, userId=" + userId);

		// Negative sizes are written back as 0 to the shared static fields, so the clamp affects
		// later callers too.
		if (SnsPerson.photoWidth < 0) {
			SnsPerson.photoWidth = 0;
		}

		if (SnsPerson.photoHeight < 0) {
			SnsPerson.photoHeight = 0;
		}

		int width = SnsPerson.photoWidth;

		// A width or height of 0 or 1 falls back to 100 dp in pixels, so an unset size still
		// requests a usable picture.
		if (width <= 1) {
			width = dpToPx(100);
		}

		int height = SnsPerson.photoHeight;

		if (height <= 1) {
			height = dpToPx(100);
		}

		if (resp == null) {
			resp = new PersonResponse(this, (SnsException)null);
		}
		// If the response already holds a different person, that person is replaced by a bare
		// SnsPerson for userId before the photo is attached.
		if (resp.person != null && !resp.person.id.equals(userId)) {
			resp.person = new SnsPerson(userId, 1);
		}

		final PersonResponse finalResp = resp;
		ImageDownloader.downloadAsync(
				new ImageRequest.Builder(AppContext.context,
						ImageRequest.getProfilePictureUri(userId, width, height))
						.setAllowCachedRedirects(cacheable)
						.setCallerTag(this)
						.setCallback(new ImageRequest.Callback() {
							@Override
							public void onCompleted(ImageResponse result)
							{
								SnsException error = toSnsException(result.getError());

								finalResp.error = error;
								if (error == null) {
									finalResp.person.photo = result.getBitmap();
									// A result served from a cached redirect triggers one more
									// download with caching disabled. It reuses the same response
									// and returns early, so the callback only fires once the
									// uncached result or an error arrives.
									if (result.isCachedRedirect()) {
										downloadUserPhoto(userId, false, finalResp, callback);
										return;
									}
								}

								if (callback != null) {
									callback.onResult(finalResp);
								}
							}
						})
						.build());
	}

	/**
	 * Photo content is shared as is, and link content is first reduced to its photos. Activity
	 * posts go to the Open Graph path; any other type reports code 11 without showing a dialog.
	 */
	private void publishContent(ShareContext context, SnsContent content, ResultCallback callback)
	{
		Logger.debug(TAG, "[SNS:FB] sendPublishRequest");

		PhotoContent photoContent;

		if (content instanceof PhotoContent) {
			photoContent = (PhotoContent)content;
		}
		else if (content instanceof LinkContent) {
			photoContent = convertToPhotoContent((LinkContent)content);
		}
		else if (content instanceof ActivityPost) {
			publishFitnessContent(context, (ActivityPost)content, callback);
			return;
		}
		else {
			if (callback != null) {
				SnsException error = new SnsException(11, "Unsupported content type");
				callback.onResult(new PublishResponse(this, error));
			}

			return;
		}

		publishPhotoContent(context, photoContent, callback);
	}

	/**
	 * Validates the post, then builds an Open Graph "fitness.course" object from the summary stats
	 * and up to 155 track points. It wraps that object in an action chosen by activity kind and
	 * shows it in a share dialog.
	 */
	private void publishFitnessContent(ShareContext context, ActivityPost content, ResultCallback callback)
	{
		Logger.debug(TAG, "[SNS:FB] sendPublishRequest@Fitness, content=" + content);

		if (!checkFitnessParams(content)) {
			Logger.warn(TAG, "[SNS:FB] Invalid fitness content!");
			if (callback != null) {
				SnsException error = new SnsException(8, "Invalid fitness content!");
				callback.onResult(new PublishResponse(this, error));
			}

			return;
		}

		ActivityPost.ActivityKind kind = content.getKind();
		ActivityPost.ActivityStats stats = content.getStats();
		long startTime = content.getStartTime();
		long endTime = content.getEndTime();
		Date startDate = new Date(startTime), endDate = new Date(endTime);
		String title = content.getTitle(),
				description = content.getDescription(),
				userMessage = content.getMessage(),
				imgUrl = content.getImageUrl(),
				linkUrl = content.getUrl();
		boolean metric = content.isMetric();
		List<String> tags = content.getTags();
		List<ActivityPost.ActivityPoint> points = content.getPoints();
		
		// A post without an image URL uses the shared default icon, so og:image is set unless that
		// default is also empty.
		if (TextUtils.isEmpty(imgUrl)) {
			imgUrl = SnsContent.getDefaultIconUrl();
		}

		final ShareOpenGraphObject.Builder builder = new ShareOpenGraphObject.Builder();

		builder.putString("og:type", "fitness.course").putString("og:title", title != null ? title : "");
		if (!TextUtils.isEmpty(description)) {
			builder.putString("og:description", description);
		}
		if (!TextUtils.isEmpty(imgUrl)) {
			builder.putString("og:image", imgUrl);
		}
		if (!TextUtils.isEmpty(linkUrl)) {
			builder.putString("og:url", linkUrl);
		}
		// Each summary stat is added only when positive, so zero or negative values leave both the
		// value and its units out of the object.
		if (stats.duration > 0) {
			builder.putDouble("fitness:duration:value", stats.duration);
			builder.putString("fitness:duration:units", "s");
		}
		if (stats.distance > 0) {
			// The stored distance is divided by 1000 and, for non-metric posts, converted to
			// miles: 5000 gives 5 km, or about 3.107 mi.
			float distanceVal = stats.distance / 1000;
			String unit;

			if (!metric) {
				distanceVal *= 0.6213712f;
				unit = "mi";
			}
			else {
				unit = "km";
			}

			builder.putDouble("fitness:distance:value", distanceVal);
			builder.putString("fitness:distance:units", unit);
		}
		if (stats.speed > 0) {
			builder.putDouble("fitness:speed:value", stats.speed);
			builder.putString("fitness:speed:units", "m/s");
		}
		if (stats.pace > 0) {
			builder.putDouble("fitness:pace:value", stats.pace);
			builder.putString("fitness:pace:units", "s/m");
		}
		if (stats.calories > 0) {
			// The stored calorie value is divided by 1000 with integer division, so 250000 gives
			// 250 and 1999 gives 1.
			builder.putInt("fitness:calories", stats.calories / 1000);
		}
		if (points != null && points.size() > 0) {
			int i = 0;

			for (ActivityPost.ActivityPoint pt : points) {
				ActivityPost.GeoPoint pos = pt.location;

				// Points outside [startTime, endTime] or without a valid location are skipped
				// before the index is used, so the metric indices stay contiguous from 0.
				if (pt.timestamp <= 0 || pt.timestamp < startTime || pt.timestamp > endTime) {
					Logger.warn(TAG, "[SNS:FB] Skip invalid track point, timestamp=" + pt.timestamp);
					continue;
				}
				else if (pos == null || !pos.isValid()) {
					Logger.warn(TAG, "[SNS:FB] Skip invalid track point, location=" + pos);
					continue;
				}

				// At most 155 metric entries are added
				if (i >= 155) {
					break;
				}

				Date ts = new Date(pt.timestamp);
				// Locale.US keeps the index as ASCII digits, giving keys such as
				// "fitness:metrics[0]:" on any device locale.
				String metricMap = String.format(Locale.US, "fitness:metrics[%d]:", i++);

				builder.putString(metricMap + "timestamp", DateFormatter.format(ts, false));
				builder.putDouble(metricMap + "location:latitude", pos.latitude);
				builder.putDouble(metricMap + "location:longitude", pos.longitude);
				if (pt.distance > 0) {
					float distanceVal = pt.distance / 1000;
					String unit;

					if (!metric) {
						distanceVal *= 0.6213712f;
						unit = "mi";
					}
					else {
						unit = "km";
					}

					builder.putDouble(metricMap + "distance:value", distanceVal);
					builder.putString(metricMap + "distance:units", unit);
				}
				if (pt.speed > 0) {
					builder.putDouble(metricMap + "speed:value", pt.speed);
					builder.putString(metricMap + "speed:units", "m/s");
				}
				if (pt.pace > 0) {
					builder.putDouble(metricMap + "pace:value", pt.pace);
					builder.putString(metricMap + "pace:units", "s/m");
				}
				if (pt.steps > 0) {
					builder.putInt(metricMap + "steps", pt.steps);
				}
				if (pt.calories > 0) {
					builder.putInt(metricMap + "calories", pt.calories / 1000);
				}
			}
		}

		String actionName;

		// Only BIKES and RUNS get their own action type; every other kind is published as a walk.
		switch (kind) {
		case BIKES:
			actionName = "fitness.bikes";
			break;

		case RUNS:
			actionName = "fitness.runs";
			break;

		default:
			actionName = "fitness.walks";
			break;
		}

		ShareOpenGraphAction.Builder messageBuilder = new ShareOpenGraphAction.Builder();

		messageBuilder.
			setActionType(actionName).
			putString("start_time", DateFormatter.format(startDate, false)).
			putString("end_time", DateFormatter.format(endDate, false)).
			putString("message", userMessage != null ? userMessage : "").
			putObject("fitness:course", builder.build());

		if (tags != null && tags.size() != 0) {
			messageBuilder.putStringArrayList("tags", new ArrayList<String>(tags));
		}

		ShareOpenGraphContent graphContent = new ShareOpenGraphContent.Builder()
				.setAction(messageBuilder.build()).setPreviewPropertyName("fitness:course").build();

		createShareDialog(context, "[SNS:FB] sendPublishRequest@Fitness", callback).show(graphContent);
	}

	/**
	 * Builds one SharePhoto per item, then shows the dialog. An empty or null list reports code 8
	 * instead of opening the dialog.
	 */
	private void publishPhotoContent(ShareContext context, PhotoContent content, ResultCallback callback)
	{
		Logger.debug(TAG, "[SNS:FB] sendPublishRequest@Photo, content=" + content);

		List<PhotoItem> items = content.getPhotos();

		if (items == null || items.size() == 0) {
			Logger.warn(TAG, "[SNS:FB] sendPublishRequest@Photo" + ", empty content!");
			if (callback != null) {
				SnsException error = new SnsException(8, "Content is empty!");
				callback.onResult(new PublishResponse(this, error));
			}

			return;
		}

		SharePhotoContent.Builder builder = new SharePhotoContent.Builder();

		for (PhotoItem item : items) {
			Bitmap image = item.getBitmap();
			Uri localUrl = item.getUri();

			SharePhoto.Builder pb = new SharePhoto.Builder()
					.setCaption(item.getCaption()).setUserGenerated(item.isUserGenerated());
			// A bitmap takes precedence over the URI; an item with neither is still added, with
			// only its caption and user-generated flag.
			if (image != null) {
				pb.setBitmap(image);
			}
			else if (localUrl != null) {
				pb.setImageUrl(localUrl);
			}

			builder.addPhoto(pb.build());
		}

		SharePhotoContent photoContent = builder.build();

		createShareDialog(context, "[SNS:FB] sendPublishRequest@Photo", callback).show(photoContent);
	}

	/**
	 * Must be called from the host's activity result handling, or the share dialog's
	 * PublishCallback never runs.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		if (this.callbackManager != null) {
			this.callbackManager.onActivityResult(reqCode, resCode, data);
		}
	}

	@Override
	public void publishWithFragment(Fragment fragment, SnsContent content, ResultCallback callback)
	{
		publishContent(new ShareContext(fragment), content, callback);
	}

	/**
	 * Filter 1 reads taggable friends with source 2, filter 2 reads invitable friends with source
	 * 4, and any other value reads plain friends with source 1. Each parsed person carries that
	 * source.
	 */
	@Override
	public void getFriends(int filter, final ResultCallback callback)
	{
		Logger.debug(TAG, "[SNS:FB] sendGetMyFriendsRequest, type=" + filter);

		SnsException	error = checkLoginPermission(0);

		if (error != null) {
			Logger.warn(TAG, "[SNS:FB] sendGetMyFriendsRequest, please re-login first");
			if (callback != null) {
				callback.onResult(new FriendsResponse(this, error));
			}

			return;
		}

		AccessToken		token = AccessToken.getCurrentAccessToken();
		String subPath = "me/friends";
		int source = 1;

		if (filter == 1) {
			subPath = "me/taggable_friends";
			source = 2;
		}
		else if (filter == 2) {
			subPath = "me/invitable_friends";
			source = 4;
		}

		final int src = source;
		GraphRequest friendsRequest = GraphRequest.newGraphPathRequest(token, subPath,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse resp)
					{
						Logger.debug(TAG, "[SNS:FB] sendGetMyFriendsRequest/onCompleted, resp=" + resp);

						FriendsResponse snsResp = constructResponse(resp, FriendsResponse.class);

						if (snsResp != null && snsResp.error == null) {
							JSONObject json = resp.getJSONObject(); // resp.getJSONObject()
							JSONArray jsonUsers;

							// A missing body or "data" array gives a null that parsePersonList
							// turns into an empty list.
							jsonUsers = json != null ? json.optJSONArray("data") : null;

							snsResp.friends = parsePersonList(jsonUsers, src);
							Logger.debug(TAG, "[SNS:FB] My Facebook friends=" + Arrays.toString(snsResp.friends.toArray()));
						}

						if (callback != null) {
							callback.onResult(snsResp);
						}
					}
				});

		friendsRequest.executeAsync();
	}

	@Override
	public void getPerson(final String userId, final ResultCallback callback)
	{
		Logger.debug(TAG, "[SNS:FB] sendGetPersonInfoRequest, userId=" + userId);

		SnsException error = TextUtils.isEmpty(userId) ?
			new SnsException(8, "No user ID") :
			checkLoginPermission(0);

		if (error != null) {
			Logger.warn(TAG, "[SNS:FB] sendGetPersonInfoRequest, please re-login first");
			if (callback != null) {
				callback.onResult(new PersonResponse(this, error));
			}

			return;
		}

		final boolean hexId = isHexId(userId);
		AccessToken	token = AccessToken.getCurrentAccessToken();
		// Asking for the logged-in user's own ID uses the "me" path instead of the numeric ID.
		String idOrName = userId.equals(token.getUserId()) ? "me" : userId;
		GraphRequest userRequest = GraphRequest.newGraphPathRequest(token, idOrName,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse resp)
					{
						Logger.debug(TAG, "[SNS:FB] sendGetPersonInfoRequest/onCompleted, resp=" + resp);

						PersonResponse snsResp = constructResponse(resp, PersonResponse.class);
						boolean photoDlNeeded = false;

						if (snsResp != null && snsResp.error == null) {
							JSONObject jsonUser = resp.getJSONObject(); // resp.getJSONObject()

							snsResp.person = constructSnsPerson(userId, jsonUser, 1);
							// Only hex-digit IDs get a picture download, and only when someone is
							// listening for it.
							photoDlNeeded = hexId && callback != null;
							Logger.debug(TAG, "[SNS:FB] Facebook user profile=" + snsResp.person + ", isPhotoDlNeeded=" + photoDlNeeded);
						}

						// The callback can therefore fire twice: first with the profile, then
						// again from downloadUserPhoto with the same response object once the
						// picture is set or has failed.
						if (callback != null) {
							callback.onResult(snsResp);
						}

						if (photoDlNeeded) {
							downloadUserPhoto(snsResp.person.id, true, snsResp, callback);
						}
					}
				});

		userRequest.executeAsync();
	}

	@Override
	public void publishWithActivity(Activity activity, SnsContent content, ResultCallback callback)
	{
		publishContent(new ShareContext(activity), content, callback);
	}

	/**
	 * Runs the login check itself, then delegates to getPerson with the token's own user ID, which
	 * getPerson resolves to the "me" path.
	 */
	@Override
	public void getAboutMe(ResultCallback callback)
	{
		Logger.debug(TAG, "[SNS:FB] sendGetAboutMeRequest");

		SnsException	error = checkLoginPermission(0);

		if (error != null) {
			Logger.warn(TAG, "[SNS:FB] sendGetAboutMeRequest, please re-login first");
			if (callback != null) {
				callback.onResult(new PersonResponse(this, error));
			}

			return;
		}

		AccessToken		token = AccessToken.getCurrentAccessToken();

		getPerson(token.getUserId(), callback);
	}

	/**
	 * Turns the share dialog's three outcomes into a PublishResponse for the stored callback.
	 * Success carries the post ID, an error is mapped by toSnsException, and a cancel is reported
	 * with code 3, the same code toSnsException gives a cancellation exception.
	 */
	class PublishCallback implements FacebookCallback<Sharer.Result>
	{
		final String			actionName;
		final ResultCallback	callback;

		PublishCallback(String actionName, ResultCallback callback)
		{
			this.actionName = actionName;
			this.callback = callback;
		}

		@Override
		public void onError(FacebookException error)
		{
			if (this.actionName != null) {
				Logger.debug(TAG, this.actionName + "/onError, error=" + error);
			}

			if (this.callback != null) {
				PublishResponse snsResp = new PublishResponse(FacebookSnsRequest.this, toSnsException(error));
				this.callback.onResult(snsResp);
			}
		}

		@Override
		public void onSuccess(Sharer.Result result)
		{
			if (this.actionName != null) {
				Logger.debug(TAG, this.actionName + "/onSuccess, postId=" + result.getPostId());
			}

			if (this.callback != null) {
				PublishResponse snsResp = new PublishResponse(FacebookSnsRequest.this, result.getPostId());
				this.callback.onResult(snsResp);
			}
		}

		@Override
		public void onCancel()
		{
			if (this.actionName != null) {
				Logger.debug(TAG, this.actionName + "/onCancel");
			}

			if (this.callback != null) {
				PublishResponse snsResp = new PublishResponse(FacebookSnsRequest.this,
						new SnsException(3, "Cancelled"));
				this.callback.onResult(snsResp);
			}
		}
	}
}
