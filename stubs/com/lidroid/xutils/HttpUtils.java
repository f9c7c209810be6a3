package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for xUtils 2's HttpUtils (the real library can't be had here). Sends real HTTP
 * requests with HttpURLConnection on a small pool of daemon threads, reads the body as a UTF-8
 * String and calls the callback on the main thread.
 * Successful GET results are kept in memory by URL and reused while younger than the current
 * expiry (60 s unless configCurrentHttpCacheExpiry sets another).
 */
public class HttpUtils {

	private static final long DEFAULT_EXPIRY = 60 * 1000;
	private static final int CHUNK_SIZE = 4096;

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** GET cache: url -> {result, time stored} */
	private static final Map<String, Object[]> sHttpCache = new HashMap<String, Object[]>();

	private long currentRequestExpiry = DEFAULT_EXPIRY;

	public void configCurrentHttpCacheExpiry(long currentRequestExpiry) {
		this.currentRequestExpiry = currentRequestExpiry;
	}

	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		return send(method, url, null, callBack);
	}

	public <T> HttpHandler<T> send(final HttpRequest.HttpMethod method, final String url,
			final RequestParams params, final RequestCallBack<T> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final long expiry = currentRequestExpiry;
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String result = request(method, url, params, expiry, handler, callBack);
					handler.post(new Runnable() {
						@Override
						@SuppressWarnings("unchecked")
						public void run() {
							callBack.onSuccess(new ResponseInfo<T>((T) result));
						}
					});
				} catch (final HttpException e) {
					postFailure(handler, callBack, e, e.getMessage());
				} catch (Exception e) {
					postFailure(handler, callBack, new HttpException(e), e.getMessage());
				}
			}
		});
		// The returned handle holds nothing, so the request cannot be cancelled through it; in
		// xUtils the HttpHandler can cancel its request.
		return new HttpHandler<T>();
	}

	private static String request(HttpRequest.HttpMethod method, String url, RequestParams params, long expiry,
			Handler handler, final RequestCallBack<?> callBack) throws IOException, HttpException {
		boolean cacheable = method == HttpRequest.HttpMethod.GET;
		if (cacheable) {
			synchronized (sHttpCache) {
				Object[] cached = sHttpCache.get(url);
				if (cached != null && System.currentTimeMillis() - (Long) cached[1] < expiry) {
					return (String) cached[0];
				}
			}
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method.name());
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			if (params != null) {
				final byte[] body = params.getBody();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", params.getContentType());
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				for (int offset = 0; offset < body.length; offset += CHUNK_SIZE) {
					out.write(body, offset, Math.min(CHUNK_SIZE, body.length - offset));
					final long current = Math.min(offset + CHUNK_SIZE, body.length);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onLoading(body.length, current, true);
						}
					});
				}
				out.close();
			}

			int status = conn.getResponseCode();
			if (status >= 300) {
				// Only the reason phrase is kept. In xUtils the HttpException for a failed status
				// also carries the status code, which this stub's exception has no field for.
				throw new HttpException(conn.getResponseMessage());
			}
			String result = readString(conn.getInputStream());
			if (cacheable) {
				synchronized (sHttpCache) {
					sHttpCache.put(url, new Object[] { result, System.currentTimeMillis() });
				}
			}
			return result;
		} finally {
			conn.disconnect();
		}
	}

	private static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[CHUNK_SIZE];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private static void postFailure(Handler handler, final RequestCallBack<?> callBack, final HttpException error,
			final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}
}
