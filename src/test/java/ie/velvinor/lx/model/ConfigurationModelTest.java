package ie.velvinor.lx.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ie.velvinor.lx.config.GlobalParams;
import ie.velvinor.lx.feeds.config.ConfigurationFeed;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.config.LXLocation;
import ie.velvinor.lx.feeds.config.Tab;
import ie.velvinor.lx.util.LXPropertiesUtil;

import java.util.List;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationModelTest {

	@Test(timeout = 30000)
	public void parsesTheClientConfigurationInItsLanguageAndTheGroupWithLocations() throws Exception {
		String base = LXStubServer.startDefault().base();
		Context context = RuntimeEnvironment.getApplication();
		String server = LXPropertiesUtil.getProperty("lx.server", context);

		ConfigurationFeed app = ConfigurationModel.createConfigurationModel(
				String.format(server, "101") + "&lcs=off&ln=fr&os=android&vr=1.0", context).getFeedData();
		assertEquals("fr", app.languages.get(1).id);
		assertEquals("Bienvenue", app.LXMessage.title);
		assertEquals("2", app.LXMessage.repeat);
		assertTrue(app.LXMessage.text.startsWith("Réservez"));
		assertEquals(base + "/booking?hotel=101", GlobalParams.getInstance().getParameter("be"));
		assertEquals(1, app.LXLocations.size());
		List<Tab> tabs = app.getSelectedLocation(101).tabs;
		assertEquals(15, tabs.size());
		assertEquals(FormatEnum.Offers, tabs.get(0).formatEnum);
		assertEquals("Offres", tabs.get(0).label);
		assertEquals(base + "/feeds/findconfig?t=1", tabs.get(14).url);

		ConfigurationFeed group = ConfigurationModel.createConfigurationModel(
				String.format(server, "100") + "&lcs=on&ln=en&os=android&vr=1.0", context).getFeedData();
		assertEquals("table", group.initialSearch);
		assertEquals("country", group.gxSearchCriteria.get(0).name);
		assertEquals(5, group.LXLocations.size());
		LXLocation lyon = group.LXLocations.get(4);
		assertEquals(106, lyon.id);
		assertEquals("45.7640", lyon.latitude);
		assertEquals("city", lyon.gxSearchCriteria.get(1).label);
		assertEquals("Lyon", lyon.gxSearchCriteria.get(1).name);
	}
}
