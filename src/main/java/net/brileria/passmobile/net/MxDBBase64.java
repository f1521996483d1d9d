/*
 * Wraps android.util.Base64, reached through reflection, to decode text or bytes and to encode
 * text. Each method converts with the platform default charset. On any failure a method logs the
 * stack trace and returns an empty string or an empty array instead of throwing.
 */
package net.brileria.passmobile.net;

import android.util.Log;

import java.lang.reflect.Method;

public class MxDBBase64 {
	private static final String CLASS_NAME = "android.util.Base64";
	private static final String LOG_TAG = "PM_" + MxDBBase64.class.getSimpleName();

	public static String decode(String s) {
		String res = "";
		try {
			Class<?> cls = Class.forName(CLASS_NAME);
			byte[] arr = s.getBytes();
			// A flag value of 0 is Base64.DEFAULT.
			Method mDecode = cls.getMethod("decode", arr.getClass(), int.class);
			int flags = 0;
			Object o = mDecode.invoke(null, arr, flags);
			res = new String((byte[]) o);
		} catch (Exception e) {
			Log.e(LOG_TAG, Log.getStackTraceString(e));
		}
		return res;
	}

	public static byte[] decodeToByteArray(String s) {
		byte[] res = new byte[0];
		try {
			Class<?> cls = Class.forName(CLASS_NAME);
			byte[] arr = s.getBytes();
			Method mDecode = cls.getMethod("decode", arr.getClass(), int.class);
			int flags = 0;
			Object o = mDecode.invoke(null, arr, flags);
			res = (byte[]) o;
		} catch (Exception e) {
			Log.e(LOG_TAG, Log.getStackTraceString(e));
		}
		return res;
	}

	public static String encode(String s) {
		String res = "";
		try {
			Class<?> cls = Class.forName(CLASS_NAME);
			byte[] arr = s.getBytes();
			Method mEncode = cls.getMethod("encode", arr.getClass(), int.class);
			// A flag value of 2 is Base64.NO_WRAP, so the encoded result has no line breaks.
			int flags = 2;
			Object o = mEncode.invoke(null, arr, flags);
			res = new String((byte[]) o);
		} catch (Exception e) {
			Log.e(LOG_TAG, Log.getStackTraceString(e));
		}
		return res;
	}
}
