package com.ZalsaLor.BalloonWallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.service.wallpaper.WallpaperService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the wallpaper's engine and its settings screen the way the wallpaper picker does. */
@RunWith(RobolectricTestRunner.class)
public class BalloonWallpaperTest {

    @Test
    public void engineAndSettingsStart() {
        BalloonWallpaperService service = Robolectric.buildService(BalloonWallpaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        assertNotNull(engine);

        BalloonWallpaperSettings settings = Robolectric.buildActivity(BalloonWallpaperSettings.class).setup().get();
        assertEquals("Background", settings.findPreference("backgroud_change").getTitle());
    }
}
