package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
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
	final Bundle[] result = new Bundle[1];

	private IAccountAuthenticator bind(String action) {
		return IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AccountAuthenticatorService.class).onBind(new Intent(action)));
	}

	@Test
	public void declaredAndBoundOnlyForItsAction() throws Exception {
		PackageManager pm = app.getPackageManager();
		ServiceInfo info = pm.resolveService(new Intent(ACTION).setPackage(app.getPackageName()), PackageManager.GET_META_DATA).serviceInfo;
		assertEquals(AccountAuthenticatorService.class.getName(), info.name);
		XmlResourceParser xml = info.loadXmlMetaData(pm, ACTION);
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		assertEquals(app.getPackageName(), xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
		assertNotNull(bind(ACTION));
		assertNull(bind("other"));
	}

	@Test
	public void addAccountOpensRootActivityWithLogin() throws Exception {
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		bind(ACTION).addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle b) {
				result[0] = b;
			}

			public void onRequestContinued() {
			}

			public void onError(int code, String message) {
			}
		}, app.getPackageName(), null, null, new Bundle());
		Intent login = result[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals("LOGIN", login.getAction());
		assertEquals(RootActivity.class.getName(), login.getComponent().getClassName());
		Bundle marker = new Bundle();
		((AccountAuthenticatorResponse) login.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)).onResult(marker);
		assertSame(marker, result[0]);
		assertFalse(Robolectric.buildActivity(RootActivity.class, login).setup().get().isFinishing());
	}
}
