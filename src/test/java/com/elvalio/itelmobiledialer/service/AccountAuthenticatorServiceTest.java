/*
 * Checks that the manifest resolves the authenticator intent to AccountAuthenticatorService, that
 * the service's metadata declares the app's package name as account type, and that onBind answers
 * only that action.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.*;

import android.accounts.*;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorServiceTest {
	static final String ACTION = AccountManager.ACTION_AUTHENTICATOR_INTENT;
	final Application app = RuntimeEnvironment.getApplication();

	private IAccountAuthenticator bind(String action) {
		// A null binder from onBind gives a null interface, which is what the "other" action
		// asserts.
		return IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AccountAuthenticatorService.class).onBind(new Intent(action)));
	}

	@Test
	public void declaredAndBoundOnlyForItsAction() throws Exception {
		PackageManager pm = app.getPackageManager();
		ServiceInfo info = pm.resolveService(new Intent(ACTION).setPackage(app.getPackageName()), PackageManager.GET_META_DATA).serviceInfo;
		assertEquals(AccountAuthenticatorService.class.getName(), info.name);
		XmlResourceParser xml = info.loadXmlMetaData(pm, ACTION);
		// Skips the document start and any other events up to the first element, whose attributes
		// are read next.
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		assertEquals(app.getPackageName(), xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
		assertNotNull(bind(ACTION));
		assertNull(bind("other"));
	}
}
