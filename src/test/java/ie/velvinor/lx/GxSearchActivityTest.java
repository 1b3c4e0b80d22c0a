/*
 * Starts the app as a group app by writing the client key, the GX property and gx.simple with
 * AppRun.setting before the launch, then drives GxSearchActivity's level buttons, filtered list,
 * map pins and simple-mode images against LXStubServer's groups. A chosen location is checked
 * through the GX_APP_ID stored in SharedPreferenceUtil, LXFeedManager.clientKey and the class of
 * the next started activity. The buttons helper finds the pressed level button by the colour
 * filter on its background, while values and tap go through the list adapter's GxSearchItem
 * values. The @After method calls newProcess again so the next test starts from the shipped
 * settings.
 */
package ie.velvinor.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.ViewFlipper;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import aldalin.mobile.R;

import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.gx.GxSearchItem;
import ie.velvinor.lx.overlays.OutAndAboutOverlay;
import ie.velvinor.lx.util.LXPropertiesUtil;
import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lxstub.LXStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The group search, opened as a group app opens on it: client.key names the group and gx.property
 * is yes. The stand-in's group 100 searches its five hotels by country and city; group 107 searches
 * them on four levels.
 */
@RunWith(RobolectricTestRunner.class)
public class GxSearchActivityTest {

	/**
	 * The buttons helper compares each level button's paint filter with this one to find which
	 * button shows as pressed.
	 */
	private static final PorterDuffColorFilter PRESSED = new PorterDuffColorFilter(Color.rgb(72, 106, 154), PorterDuff.Mode.MULTIPLY);

	/** Starts the app as a group app starts: the group's key, gx.property yes, and gx.simple as given. */
	private static GxSearchActivity openGroup(String groupKey, String simple) throws Exception {
		// The three settings are written after newProcess and before the launch.
		AppRun.newProcess();
		AppRun.setting(LXFeedManager.CLIENT_KEY, groupKey);
		AppRun.setting(LXFeedManager.GX_PROPERTY, "yes");
		AppRun.setting("gx.simple", simple);
		return (GxSearchActivity) AppRun.launch();
	}

	@After
	public void shippedSettings() throws Exception {
		AppRun.newProcess();
	}

	@Test
	public void fullSearchDrillsDownToTheFirstTabOfALocationsApp() throws Exception {
		GxSearchActivity gx = openGroup("100", "no");
		LinearLayout buttons = gx.findViewById(R.id.gxButtonLayout);
		ListView list = gx.findViewById(R.id.gxListView);
		// The title is followed by the two level labels.
		assertTrue(AppRun.shows(gx).startsWith("Velvinor Hotels | Country | City"));
		assertEquals("[Country, City] pressed 0", buttons(buttons));
		assertEquals("[France, Ireland]", values(list));
		// the fast scroll's letters, each at its first row
		SectionIndexer letters = (SectionIndexer) list.getAdapter();
		// France is row 0 and Ireland row 1, so section 1, the letter I, starts at row 1.
		assertEquals("[F, I] at 1", Arrays.toString(letters.getSections()) + " at " + letters.getPositionForSection(1));

		EditText searchBox = gx.findViewById(R.id.gxSearch);
		// The lowercase "ir" in Ireland matches "IR", so the filter ignores case.
		searchBox.setText("IR");
		assertEquals("[Ireland]", values(list));
		// Clearing the box brings back the full list.
		searchBox.setText("");
		assertEquals("[France, Ireland]", values(list));

		tap(list, "Ireland");
		// After Ireland is chosen, the country button shows Ireland and the city button, index 1,
		// is pressed.
		assertEquals("[Ireland, City] pressed 1", buttons(buttons));
		assertEquals("[Cork, Dublin, Galway]", values(list));

		tap(list, "Dublin");
		// Dublin is app 102: its id is stored, the client key switches to "102" and the welcome
		// screen starts.
		assertEquals(102, SharedPreferenceUtil.getInstance(gx).getInt("GX_APP_ID", 0));
		assertEquals("102", LXFeedManager.clientKey);
		assertEquals(WelcomeActivity.class.getName(), shadowOf(gx).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMapShowsEachLocationsPinAndItsBalloonOpensItsApp() throws Exception {
		GxSearchActivity gx = openGroup("100", "no");
		ViewFlipper flipper = gx.findViewById(R.id.gxSearchFlipper);
		// The Map view item flips to child 1, the map.
		gx.onOptionsItemSelected(AppRun.menuItem(gx, "Map view"));
		AppRun.run(500);
		assertEquals(1, flipper.getDisplayedChild());

		MapView map = gx.findViewById(R.id.gxSearchMapView);
		List<Overlay> pins = map.getOverlays();
		// Five overlays, one for each hotel in the group.
		assertEquals(5, pins.size());
		final List<Bitmap> drawn = new ArrayList<Bitmap>();
		// The canvas records the bitmaps it is asked to draw instead of drawing them, so each
		// pin's image can be compared.
		Canvas pinImages = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				drawn.add(bitmap);
			}
		};
		// Pin i uses hotel (102 + i), for example pin 3 uses hotel105.png.
		for (int i = 0; i < pins.size(); i++) {
			pins.get(i).draw(pinImages, map, false, 0);
			// the hotels' own pin images, 102 to 106 in the configuration's order
			byte[] png = Files.readAllBytes(new File(LXStubServer.DATA, "images/hotel" + (102 + i) + ".png").toPath());
			Bitmap own = BitmapFactory.decodeByteArray(png, 0, png.length);
			// Only the top-left pixel is compared between the drawn pin and the hotel's own image.
			assertEquals(own.getPixel(0, 0), drawn.get(i).getPixel(0, 0));
		}

		// The first item of pin 3 gives the Paris point, turned into screen pixels for the touch.
		Point paris = map.getProjection().toPixels(((OutAndAboutOverlay) pins.get(3)).getItem(0).getPoint(), null);

		// Touching the pin adds its balloon as the map's child 0.
		AppRun.touch(map, paris.x, paris.y);
		View balloon = map.getChildAt(0).findViewById(R.id.balloon_inner_layout);
		AppRun.touch(balloon, 5, 5);
		// Touching the balloon opens hotel 105's app.
		assertEquals(105, SharedPreferenceUtil.getInstance(gx).getInt("GX_APP_ID", 0));
		assertEquals(PromotionActivity.class.getName(), shadowOf(gx).getNextStartedActivity().getComponent().getClassName());

		// The Search item flips back to child 0, the list.
		gx.onOptionsItemSelected(AppRun.menuItem(gx, "Search"));
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void simpleModeOpensThePageOrAPropertysApp() throws Exception {
		GxSearchActivity gx = openGroup("100", "yes");
		// Simple mode shows child 2 of the flipper.
		assertEquals(2, ((ViewFlipper) gx.findViewById(R.id.gxSearchFlipper)).getDisplayedChild());

		// The first image opens the gx.simple.url page with ACTION_VIEW.
		AppRun.press(gx.findViewById(R.id.propertyOneImageView), 20, 10);
		Intent page = shadowOf(gx).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(LXPropertiesUtil.getProperty("gx.simple.url", gx), page.getDataString());

		// The second image opens app 103 and starts its promotion screen.
		AppRun.press(gx.findViewById(R.id.propertyTwoImageView), 20, 150);
		assertEquals(103, SharedPreferenceUtil.getInstance(gx).getInt("GX_APP_ID", 0));
		assertEquals(PromotionActivity.class.getName(), shadowOf(gx).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aGroupThatCannotBeLoadedGivesTheErrorAndOkCloses() throws Exception {
		// no client 999 on the server; the error comes at once, not after the screen's 30 s wait
		long start = System.currentTimeMillis();
		GxSearchActivity gx = openGroup("999", "no");
		// The error must come in under 20 s, well before the screen's 30 s wait.
		assertTrue(System.currentTimeMillis() - start < 20000);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gx.getString(R.string.failedToLoadGxLocationsTitle), shadowOf(error).getTitle().toString());
		// OK on the error alert finishes the screen.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.run(100);
		assertTrue(gx.isFinishing());
	}

	@Test
	public void levelButtonsGoBackUnderTheChosenParentsOnFourLevels() throws Exception {
		GxSearchActivity gx = openGroup("107", "no");
		LinearLayout buttons = gx.findViewById(R.id.gxButtonLayout);
		ListView list = gx.findViewById(R.id.gxListView);
		// Group 107's top level lists the regions.
		assertEquals("[America, Europe]", values(list));
		tap(list, "Europe");
		tap(list, "Ireland");
		// After a region and a country are chosen, the city button, index 2, is pressed.
		assertEquals("[Europe, Ireland, City, Quarter] pressed 2", buttons(buttons));
		tap(list, "Dublin");
		assertEquals("[Europe, Ireland, Dublin, Quarter] pressed 3", buttons(buttons));
		assertEquals("[Docklands, Temple Bar]", values(list));

		// the country level under Europe, whatever city was chosen below it
		buttons.getChildAt(1).performClick();
		// Going back to the country level keeps Europe, resets the country label and clears the
		// city label.
		assertEquals("[Europe, Country, City, Quarter] pressed 1", buttons(buttons));
		assertEquals("[France, Ireland]", values(list));
		// the cities of the chosen region, of any country
		buttons.getChildAt(2).performClick();
		// With no country chosen, the city level lists the cities of every country in the chosen
		// region.
		assertEquals("[Cork, Dublin, Paris]", values(list));

		tap(list, "Paris");
		assertEquals("[Europe, France, Paris, Quarter] pressed 3", buttons(buttons));
		tap(list, "Marais");
		// Marais in Paris is app 105.
		assertEquals(105, SharedPreferenceUtil.getInstance(gx).getInt("GX_APP_ID", 0));
	}

	/** The level buttons' labels and which one shows pressed. */
	private static String buttons(LinearLayout layout) {
		List<String> labels = new ArrayList<String>();
		// Stays -1 when no button carries the pressed filter; when several do, the last one wins.
		int pressed = -1;
		for (int i = 0; i < layout.getChildCount(); i++) {
			Button button = (Button) layout.getChildAt(i);
			labels.add(button.getText().toString());
			// getCurrent gives the drawable for the button's current state; the cast expects a
			// nine-patch there.
			Paint tint = ((NinePatchDrawable) button.getBackground().getCurrent()).getPaint();
			pressed = PRESSED.equals(tint.getColorFilter()) ? i : pressed;
		}
		return labels + " pressed " + pressed;
	}

	private static String values(ListView list) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The list is compared through each item's itemValue, not its displayed text.
			values.add(((GxSearchItem) list.getAdapter().getItem(i)).itemValue);
		}
		return values.toString();
	}

	private static void tap(ListView list, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (value.equals(((GxSearchItem) list.getAdapter().getItem(i)).itemValue)) {
				// The position and the id are both given as the row index.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// Fails the test, naming the value, when no row matches.
		throw new AssertionError(value + " is not listed");
	}
}
