/*
 * Exposes three JS methods to the page. scanCode and seriesScan store the callback and mode flag
 * in ScanActivity's static fields, then start that activity, so the most recent call's callback
 * receives the results. getCodeArray hands over and empties the codes that series scanning
 * collected in the shared static set. If starting the activity throws, the callback gets success
 * "false" with the exception message. destroy empties the set.
 */
package com.obvelin.www.androidscan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ScanWXModule extends WXSDKEngine.DestroyableModule {


	private final static String TAG = "ScanWXModule";

	public static SharedPreferences.Editor editor; // sp: 编辑器
	/**
	 * Static and shared with ScanActivity, which fills it. It is emptied by a series exit, by
	 * getCodeArray and by destroy.
	 */
	public static  HashSet<String> codeArrayHashSet = new HashSet<>();

	@JSMethod(uiThread=true)
	public void scanCode(JSCallback myCallback) {


		try {

			// The callback and flag must be set before startActivity, because ScanActivity reads
			// them when it reports.
			ScanActivity.myCallback = myCallback;
			ScanActivity.seriesScanFlg =false;
			Intent intent = new Intent(mWXSDKInstance.getContext(), ScanActivity.class);
			mWXSDKInstance.getContext().startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
			Map<String, String> map = new HashMap<>();
			map.put("success", "false");
			map.put("result", e.getMessage());
			myCallback.invoke(map);
		}



	}

	/**
	 * 连续二维码扫描
	 */
	@JSMethod(uiThread=true)
	public void seriesScan(JSCallback myCallback) {

		try {
			ScanActivity.myCallback = myCallback;
			ScanActivity.seriesScanFlg = true;
			Intent intent = new Intent(mWXSDKInstance.getContext(), ScanActivity.class);
			mWXSDKInstance.getContext().startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
			Map<String, String> map = new HashMap<>();
			map.put("success", "false");
			map.put("result", e.getMessage());
			myCallback.invoke(map);
		}
	}
	/**
	 * 获取连续扫描的所有扫描的二维码数组
	 */
	@JSMethod(uiThread = true)
	public void getCodeArray(JSCallback callback){
		Map<String, String> map = new HashMap<>();
		Log.e("获取连续扫描数据:", JSONObject.toJSONString(codeArrayHashSet));
		// An empty set reports success "false". Otherwise the codes go back as a JSON array string
		// and the set is cleared, so an immediate second call reports "false".
		if (codeArrayHashSet.isEmpty()){
			map.put("success", "false");
			map.put("result", "没有获取到数据");
			callback.invoke(map);
		}else {
			map.put("success", "true");
			map.put("result", JSONObject.toJSONString(codeArrayHashSet.toArray()));
			callback.invoke(map);
			codeArrayHashSet.clear();

		}

	}
	@Override
	public void destroy() {
		codeArrayHashSet.clear();
	}


}
