package com.ralvotia.parkbot.lite;

import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

import org.droidparts.Injector;
import org.droidparts.inner.reader.DependencyReader;

/**
 * Host glue: Robolectric keeps DroidParts' static state from one test to the next, so each test's
 * Application starts it afresh, and skips DroidParts' tear-down, which would close a database
 * this app does not have. Robolectric's Android clock starts in 1970; it is set to the JVM's, as
 * a device's Android and Java clocks agree.
 */
public class TestApplication extends Application {

	@Override
	public void onCreate() {
		// Set first, so that expiries the tests build from System.currentTimeMillis agree with the
		// app's clock.
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		// The reset has to come before super.onCreate(), which starts DroidParts again.
		try {
			set(DependencyReader.class, "inited", false);
			set(DependencyReader.class, "dependencyProvider", null);
			set(DependencyReader.class, "methodRegistry", new HashMap<Object, Object>());
			set(Injector.class, "appCtx", null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}

	@Override
	public void onTerminate() {
	}

	/**
	 * For static fields only, since the target is null; inherited fields are not found.
	 */
	private static void set(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
