/*
 * Wraps the Weibo OAuth login and the follow, post and token calls built on it. authorize opens
 * the Weibo login dialog; on success AuthDialogListener builds an AccessToken, stores it locally
 * and on the server through TokenManagerFactory, installs it on the shared Weibo instance and
 * hands it to the caller's WeiboDialogCallback. Each other method runs one blocking HttpRequest or
 * TokenManager call inside an AsyncTask, so the work happens off the UI thread and any result
 * comes back on it through a callback. Exceptions in the background step are printed and become a
 * null or fallback result instead of being thrown.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.share.sina.weibo.AccessToken;
import com.lenovo.leos.cloud.sync.share.sina.weibo.DialogError;
import com.lenovo.leos.cloud.sync.share.sina.weibo.Oauth2AccessTokenHeader;
import com.lenovo.leos.cloud.sync.share.sina.weibo.Utility;
import com.lenovo.leos.cloud.sync.share.sina.weibo.Weibo;
import com.lenovo.leos.cloud.sync.share.sina.weibo.WeiboDialogListener;
import com.lenovo.leos.cloud.sync.share.sina.weibo.WeiboException;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;

public class WeiboUtils {

	/**
	 * Configures the process-wide Weibo singleton with consumer credentials and a redirect URL on
	 * every call, then shows its login dialog; the outcome arrives later through the listener, not
	 * as a return value.
	 */
	public static void authorize(Activity activity,
			final WeiboDialogCallback listener) {
		Weibo weibo = Weibo.getInstance();
		weibo.setupConsumerConfig("YOUR_APP_KEY", "YOUR_APP_SECRET");
		weibo.setRedirectUrl("https://api.weibo.com/oauth2/default.html");
		weibo.authorize(activity, new AuthDialogListener(activity, listener));
	}

	/**
	 * Adapts Weibo dialog events to WeiboDialogCallback, doing the token bookkeeping before a
	 * successful login is passed on.
	 */
	static class AuthDialogListener implements WeiboDialogListener {

		Context context;
		WeiboDialogCallback listener;

		public AuthDialogListener(Context context,
				WeiboDialogCallback callback) {
			this.context = context;
			listener = callback;
		}

		@Override
		public void onComplete(Bundle values) {
			// Only access_token and expires_in are kept; remind_in and uid are read but their
			// values are dropped.
			String token = values.getString("access_token");
			values.getString("remind_in");
			String expires_in = values.getString("expires_in");
			values.getString("uid");

			AccessToken accessToken = new AccessToken(token, "YOUR_APP_SECRET");
			accessToken.setExpiresIn(expires_in);
			// The same access token string is also stored as the refresh token.
			accessToken.setRefreshToken(token);

			// Both saves start background tasks and return at once, so they may still be running
			// when onAuthorized fires; only the singleton update below is finished before the
			// callback.
			saveTokenToLocal(context, accessToken);
			saveTokenToHttp(context, accessToken);
			Weibo.getInstance().setAccessToken(accessToken);

			listener.onAuthorized(accessToken);
		}

		@Override
		public void onCancel() {
			listener.onCancel();
		}

		@Override
		public void onError(DialogError e) {
			listener.onError(e);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			listener.onWeiboException(e);
		}

	}

	/**
	 * onAuthorized receives a token that is already installed on the Weibo singleton.
	 */
	public abstract static class WeiboDialogCallback {

		public abstract void onAuthorized(AccessToken accessToken);

		public abstract void onCancel();

		public abstract void onError(DialogError e);

		public abstract void onWeiboException(WeiboException e);
	}

	public static void attention(final Context context,
			final AccessToken accessToken, final OnSuccessCallback callback) {

		// doInBackground runs the blocking request off the UI thread and onPostExecute delivers it
		// on the UI thread; callback is used without a null check, so it must be non-null.
		AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {
			@Override
			protected HttpResult doInBackground(Void... params) {
				HttpResult result = HttpRequest.attention(context, accessToken);
				return result;
			}

			@Override
			protected void onPostExecute(HttpResult result) {
				callback.onCallback(result);
			}
		};

		task.execute();
	}

	public static void publish(final Context context,
			final AccessToken accessToken, final OnSuccessCallback callback,
			final String content) {

		// Installs an OAuth2 header on Utility only if none is set yet, so later requests carry
		// the token; an existing header is kept.
		if (Utility.getmAuth() == null) {
			Utility.setAuthorization(new Oauth2AccessTokenHeader());
		}

		AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {
			@Override
			protected HttpResult doInBackground(Void... params) {
				HttpResult result = null;

				// On an encoding failure result stays null, and the callback, if given, receives
				// null.
				try {
					result = HttpRequest.publish(context, accessToken, content);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(HttpResult result) {
				if (callback != null) {
					callback.onCallback(result);
				}
			}
		};

		task.execute();
	}

	public static void isAttention(final Context context,
			final AccessToken accessToken, final CheckAttenionCallback callback) {

		AsyncTask<Void, Void, List<String>> task = new AsyncTask<Void, Void, List<String>>() {

			@Override
			protected List<String> doInBackground(Void... params) {
				String uid;
				List<String> attentions = null;
				try {
					// Two dependent requests: the uid for this token, then the followed names for
					// that uid. If either throws, attentions stays null.
					uid = HttpRequest.requestUid(context, accessToken);
					attentions = HttpRequest.requestAttentionsByUid(context,
							uid, accessToken);
				} catch (WeiboException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return attentions;
			}

			@Override
			protected void onPostExecute(List<String> attentions) {
				// 0 when the official account is followed, 1 otherwise
				if (attentions != null && !attentions.isEmpty()) {
					// A null or empty list, or one without an exact String.equals match, gives 1,
					// so a failed lookup reads as not following. Example: a list [a, b] yields 1;
					// a list holding the compared name yields 0 and returns at the match.
					for (String name : attentions) {
						if (name.equals("\u4e50\u540c\u6b65")) {
							callback.onCallback(0);
							return;
						}
					}

					callback.onCallback(1);
				} else {
					callback.onCallback(1);
				}
			}
		};

		task.execute();
	}

	public static void requestHttpToken(final Context context,
			final TokenRequestCallback callback) {

		// Reads the token held on the server; any exception, including an unknown host, gives null
		// to onResultToken.
		final TokenManager request = TokenManagerFactory.getHttpTokenRequest();
		AsyncTask<Void, Void, AccessToken> task = new AsyncTask<Void, Void, AccessToken>() {

			@Override
			protected AccessToken doInBackground(Void... params) {
				AccessToken token = null;

				try {
					token = request.getToken(context);
				} catch (UnknownHostException uhe) {
					uhe.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return token;
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				callback.onResultToken(accessToken);
			}
		};

		task.execute();
	}

	/**
	 * Same flow as requestHttpToken but reads the locally stored token, and takes the callback as
	 * its first parameter.
	 */
	public static void requestLocalToken(final TokenRequestCallback callback, final Context context) {
		final TokenManager request = TokenManagerFactory.getLocalTokenRequest();

		AsyncTask<Void, Void, AccessToken> task = new AsyncTask<Void, Void, AccessToken>() {

			@Override
			protected AccessToken doInBackground(Void... params) {
				AccessToken token = null;

				try {
					token = request.getToken(context);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return token;
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				callback.onResultToken(accessToken);
			}
		};

		task.execute();
	}

	/**
	 * Fire-and-forget upload; errors are printed and the caller is never told of success or
	 * failure.
	 */
	public static void saveTokenToHttp(final Context context,
			final AccessToken accessToken) {

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					TokenManagerFactory.getHttpTokenRequest().saveToken(context,
							accessToken);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		};

		task.execute();
	}

	/**
	 * Fire-and-forget local save with no completion callback.
	 */
	public static void saveTokenToLocal(final Context context,
			final AccessToken accessToken) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				TokenManagerFactory.getLocalTokenRequest().saveToken(context,
						accessToken);
				return null;
			}
		};

		task.execute();
	}

	/**
	 * Clears the locally stored token in the background; nothing reports when it finishes.
	 */
	public static void removeLocalToken(final Context context) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				TokenManagerFactory.getLocalTokenRequest().removeToken(context);

				return null;
			}
		};

		task.execute();
	}

	public static void requestFinishedTask(final Context context,
			final TaskFinishedCallback callback) {
		AsyncTask<Void, Void, HttpRequest.TaskResult> task = new AsyncTask<Void, Void, HttpRequest.TaskResult>() {
			@Override
			protected HttpRequest.TaskResult doInBackground(Void... params) {
				HttpRequest.TaskResult task = null;

				try {
					// A thrown exception leaves task null.
					task = HttpRequest.requestFinishedTask(context);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return task;
			}

			@Override
			protected void onPostExecute(HttpRequest.TaskResult task) {
				// With a callback the raw result, possibly null, is passed on; without one, result
				// 0 shows a long toast, any other result is only logged, and a null result is
				// dropped silently.
				if (callback != null) {
					callback.onFinished(task);
				} else {

					if (task != null && task.result == 0) {
						Toast.makeText(context,
								context.getString(R.string.weibo_attention_active_finished),
								Toast.LENGTH_LONG).show();
					} else if (task != null) {
						// TODO 错误提示
						Log.i("WeiboUtils", task.result + "");
						Log.i("WeiboUtils", task.error);
					}
				}
			}
		};

		task.execute();
	}

}
