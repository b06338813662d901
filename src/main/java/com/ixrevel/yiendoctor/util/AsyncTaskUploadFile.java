/*
 * Sends form fields and files to a URL as one xUtils POST, with a progress dialog shown while it
 * runs. execute builds the request from the fields set in the constructor and hands it to
 * DoPostResuest. That method's callback parses the reply as JSON and passes it to ResultCallBack.
 * Network and parse failures become Messages posted to a Handler, which shows a toast. onFinished
 * closes the dialog once the request ends.
 */
package com.ixrevel.yiendoctor.util;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AsyncTaskUploadFile {
	/**显示进度框*/
	private ProgressDialog progressDialog;
	/**Toast上下文*/
	private Context context;
	public static final String TAG = "AsyncTaskUploadFile";
	/**回调接口*/
	private ResultCallBack resultCallBack;
	/**Dialog是否可取消*/
	private boolean cancelable;
	/**Dialog上的文字*/
	private String message;
	/**Post请求的键值对*/
	private Map<String, String> pairs;
	/**上传文件的key*/
	private String fileKey;
	/**需要上传文件的路径*/
	private List<String> filePaths;
	/**
	 * Codes carried in Message.what so the handler can pick the toast; they must stay distinct.
	 */
	private static final int IO_EXCEPTION = 1;
	private static final int JSON_EXCEPTION = 2;

	public AsyncTaskUploadFile(Context context, Map<String, String> pairs,
			String fileKey, List<String> filePaths, boolean cancelable,
			String message, ResultCallBack resultCallBack) {
		this.resultCallBack = resultCallBack;
		this.pairs = pairs;
		this.context = context;
		this.cancelable = cancelable;
		this.message = message;
		this.fileKey = fileKey;
		this.filePaths = filePaths;
	}

	/**
	 * 执行此方法发送请求
	 */
	public void execute(String url) {
		// The dialog is built only once, so calling execute again on the same instance reuses the
		// first message and cancelable setting.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(cancelable);
		}
		progressDialog.show();

		RequestParams params = new RequestParams(url);
		if (pairs != null) {
			for (String key : pairs.keySet()) {
				params.addBodyParameter(key, pairs.get(key));
			}
		}
		// 文件按JPG添加
		for (String path : filePaths) {
			// Each path becomes a separate part under the same fileKey, always typed image/jpeg;
			// filePaths must not be null, unlike pairs.
			params.addBodyParameter(fileKey, new File(path), "image/jpeg");

		}
		DoPostResuest(params);
	}

	/**
	 * 发送
	 * 
	 * @param params
	 */
	private void DoPostResuest(RequestParams params) {
		x.http().post(params, new CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				// The callback is only reached when the body parses; a parse failure goes to the
				// handler instead.
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						resultCallBack.JSONResult(jsonObject);
					} catch (JSONException e) {
						Message message = new Message();
						message.what = JSON_EXCEPTION;
						handler.sendMessage(message);
						e.printStackTrace();
					}
				} else {
					ToastUtil.showToast(context, "没更多数据！");
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Only an IOException is shown to the user; any other error is just logged.
				if (ex instanceof IOException) { // 网络错误
					Message message = new Message();
					message.what = IO_EXCEPTION;
					handler.sendMessage(message);
				} else { // 其他错误
					Log.e(TAG, "onError: " + ex.getMessage());
				}
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
				// Called after success or error, so the dialog from execute is closed in both
				// cases.
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Receives the parsed reply; not called on a null body or on any error.
	 */
	public interface ResultCallBack {
		void JSONResult(JSONObject jsonObject);
	}

	/**
	 * The handler is created with the instance, so it is bound to the Looper of the constructing
	 * thread. It maps the failure codes to toasts and ignores any other code.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IO_EXCEPTION:
				ToastUtil.showToast(context, "网络异常！");
				break;
			case JSON_EXCEPTION:
				ToastUtil.showToast(context, "数据解析异常！");
				break;
			}
		}

	};
}
