/*
 * Launches Welcome under Robolectric and checks where it goes. With no driver saved in the session
 * it starts LoginActivity. With a driver id and city saved, it starts MainService with the id as a
 * long extra and then opens TabGroup. Both cases inspect the intents recorded by the application
 * rather than running the started components.
 */
package cn.com.bravono.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.service.MainService;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTestBase {

	@Test
	public void withoutDriverOpensLogin() {
		Robolectric.buildActivity(Welcome.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void knownDriverStartsServiceAndTabs() {
		Application app = RuntimeEnvironment.getApplication();
		SessionAdapter session = new SessionAdapter(app);
		// Both values are saved as strings under the session keys, and Welcome must pass the id on
		// as the long extra 13800000001.
		session.set("_TAXI_ID", "13800000001");
		session.set("_CITY_ID", "1");
		Robolectric.buildActivity(Welcome.class).setup();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		assertEquals(13800000001L, service.getLongExtra("id", 0));
		assertEquals(TabGroup.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
