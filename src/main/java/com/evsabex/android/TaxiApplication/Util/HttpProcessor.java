/*
 * Wraps one okhttp call. The constructor fixes the url, method and body, and
 * setHttpResponserListener sets who is told. executeRequest checks connectivity, may show a modal
 * wait dialog, and enqueues the call. Every outcome ends in deliver, which dismisses the dialog
 * and calls the listener with the same tag on the main looper.
 */
package com.evsabex.android.TaxiApplication.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * Sends one request with okhttp off the main thread and hands the body back to
 * the listener on the main thread. An empty url means Constant.REGISTER_API.
 */
public class HttpProcessor {

	/** result is the body (null when the request failed); networkConncectivity is false when no answer came. */
	public interface HttpResponser {
		void responseResult(String result, String TAG, boolean networkConncectivity);
	}

	/**
	 * One client serves all instances, so the 15 s connect, read and write timeouts apply to every
	 * request.
	 */
	private static final OkHttpClient client = new OkHttpClient();
	static {
		client.setConnectTimeout(15, TimeUnit.SECONDS);
		client.setReadTimeout(15, TimeUnit.SECONDS);
		client.setWriteTimeout(15, TimeUnit.SECONDS);
	}

	private final Context context;
	private final boolean showProgress;
	private final String url;
	private final String method;
	private final RequestBody body;
	private HttpResponser listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public HttpProcessor(Context context, boolean showProgress, String url,
			String method, RequestBody body) {
		this.context = context;
		this.showProgress = showProgress;
		this.url = (url == null || url.trim().equals("")) ? Constant.REGISTER_API : url.trim();
		this.method = method;
		this.body = body;
	}

	public void setHttpResponserListener(HttpResponser listener) {
		this.listener = listener;
	}

	/**
	 * tag is only echoed back, so one listener can tell its requests apart.
	 */
	public void executeRequest(final String tag) {
		if (!new ConnectionDetector(context).isConnectingToInternet()) {
			// No request is made and no dialog is shown; the listener still hears back later,
			// through the main looper.
			deliver(null, tag, false, null);
			return;
		}
		ProgressDialog dialog = null;
		// The dialog needs an Activity window, so any other context gets no dialog.
		if (showProgress && context instanceof Activity) {
			dialog = new ProgressDialog(context);
			dialog.setMessage("Please wait...");
			dialog.setCancelable(false);
			dialog.show();
		}
		final ProgressDialog progress = dialog;
		// okhttp requires a body for POST and rejects one for GET, so body must suit method.
		Request request = new Request.Builder().url(url).method(method, body).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				e.printStackTrace();
				deliver(null, tag, false, progress);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				String result;
				try {
					// A non-2xx status still counts as connected and yields an empty string, not
					// null.
					result = response.isSuccessful() ? response.body().string() : "";
				} catch (IOException e) {
					e.printStackTrace();
					deliver(null, tag, false, progress);
					return;
				}
				deliver(result, tag, true, progress);
			}
		});
	}

	private void deliver(final String result, final String tag,
			final boolean connected, final ProgressDialog progress) {
		// okhttp calls back on its own thread; posting moves dialog dismissal and the listener
		// call to the main thread. The listener is read when the post runs, not when the request
		// starts.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progress != null && progress.isShowing()) {
					try {
						// Dismissing can throw once the Activity's window is gone; the listener is
						// still called afterwards.
						progress.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (listener != null)
					listener.responseResult(result, tag, connected);
			}
		});
	}
}
