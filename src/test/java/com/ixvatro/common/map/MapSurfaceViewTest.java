/*
 * Renders the map view at 512 × 512 native pixels for the map, satellite and hybrid configurations
 * and checks the centre pixel's colour. It also checks that tiles were fetched from the server's
 * zoom-level-3 folder. draw loads the configuration, builds the view with a single tiled layer,
 * lays it out and centres it on the configured start point. centre then redraws until the expected
 * colour appears.
 */
package com.ixvatro.common.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixvatro.bayernnetz.BfRAppConfig;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.standin.StandInRun;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSurfaceViewTest extends StandInRun {

	/** the colour of the drawn map's centre pixel, after waiting (at most 20 s) for it to become the expected one */
	private static int centre(View view, int expected) throws InterruptedException {
		// One bitmap is reused for every retry, and each draw paints over the last one.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 200; i++) {
			view.draw(new Canvas(b));
			// Masking with 0xFFFFFF drops the alpha byte, so only red, green and blue are
			// compared.
			if ((b.getPixel(view.getWidth() / 2, view.getHeight() / 2) & 0xFFFFFF) == expected)
				break;
			// Each retry waits 80 ms of real time and runs 100 ms of main-looper time. After 200
			// tries the last colour read is returned, and the caller's assertion reports it.
			Thread.sleep(80);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		return b.getPixel(view.getWidth() / 2, view.getHeight() / 2) & 0xFFFFFF;
	}

	private static void draw(String config, String tiles, String type, int expected) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MapConfiguration mapConfig = new MapConfiguration("http://www.cycle-net.example/radlapp/conf/" + config, null);
		mapConfig.startLoading(app);
		// Polls at most 200 × 50 ms. The zoom-level count below is checked even if loading ran out
		// of tries.
		for (int i = 0; i < 200 && !mapConfig.isValid(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(10, mapConfig.getNumberOfZoomlevels());

		MapSurfaceView view = new MapSurfaceView(app, mapConfig, true);
		view.addLayer(new TiledLayer(app, view, mapConfig, "http://www.cycle-net.example/maps7/" + tiles + "/", "png", false, type, false));
		view.measure(View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
		// Measure and layout give the view its size. Without them width and height stay 0, and
		// Bitmap.createBitmap rejects a zero size.
		view.layout(0, 0, 512, 512);
		view.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, 3);
		// Comparing hex strings makes a failure show both colours in readable form.
		assertEquals(Integer.toHexString(expected), Integer.toHexString(centre(view, expected)));
		// Requests are recorded as host and path. The tile folder followed by 3 matches the zoom
		// passed to setViewport.
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("www.cycle-net.example/maps7/" + tiles + "/3/")));
	}

	@Test
	public void tilesOfEachLayerFromTheServerReachTheDrawnMap() throws Exception {
		AppConfig.init(new BfRAppConfig());
		GlobalDataManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		draw("bfrMapConfig.xml", "app_map", "map", 0xF2EFE6);
		draw("bfrSatConfig.xml", "app_sat", "sat", 0x2E5E2E);
		draw("bfrHybridConfig.xml", "app_hybrid", "hyb", 0x6D6D5A);
	}
}
