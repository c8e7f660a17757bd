package com.talvolin.completeviewnvr.utils;

import android.provider.Settings.Secure;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;

/**
 * The host's part of a start under Robolectric: a device has ANDROID_ID before the Application's
 * onCreate, and a new process starts without the singletons a previous test left in this class loader.
 */
public class TestTouchViewMobile extends TouchViewMobile {

	@Override
	public void onCreate() {
		Secure.putString(getContentResolver(), Secure.ANDROID_ID, "0123456789abcdef");
		db = null;
		streamCookie = null;
		CVServer.trustedCertificateStore = null;
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		for (Class<?> singleton : new Class<?>[] { DBManager.class, ServerDataSource.class,
				CustomLayoutDataSource.class, CertificateManager.class }) {
			for (Field field : singleton.getDeclaredFields()) {
				if (field.getType() == singleton) {
					try {
						field.setAccessible(true);
						field.set(null, null);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		super.onCreate();
	}
}
