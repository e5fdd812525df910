/*
 * Tests the balloon live wallpaper under Robolectric by playing the host's part. startEngine hands
 * the engine a surface whose canvas is the recording subclass below, and frameAfter runs the main
 * looper so the engine's scheduled frames draw. It then returns the text the canvas shadow kept
 * for those draws. balloons parses that text back into per-balloon positions, so a test can
 * compare the same balloons across frames. The engine and canvas fields are shared by the helpers,
 * so startEngine must run before any frame is read.
 */
package com.ZalsaLor.BalloonWallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.preference.Preference;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the wallpaper's engine and its settings screen the way the wallpaper picker does, and
 * reads what each frame drew from the surface's canvas.
 */
@RunWith(RobolectricTestRunner.class)
public class BalloonWallpaperTest {

    /**
     * Text the canvas shadow writes before the name of each drawn drawable resource; tests match
     * the start of a frame's lines against it.
     */
    private static final String DRAWN = "Bitmap for resource:com.ZalsaLor.BalloonWallpaper:drawable/";
    /**
     * Matches a balloon draw line and captures the x and y that the canvas override appends; a
     * line ending "from (-12.5,300.0)" yields -12.5 and 300.0. Because "." stops at line breaks, a
     * match never runs on into the next drawn bitmap.
     */
    private static final Pattern BALLOON = Pattern.compile("balloon_\\d\\d.* from \\((-?[\\d.]+),(-?[\\d.]+)\\)");

    private WallpaperService.Engine engine;
    /**
     * Set into the surface's shadow in startEngine, so every draw the engine makes is recorded by
     * this one canvas's shadow.
     */
    private Canvas canvas = new Canvas() {
        // The shadow's description turns the position about which each balloon sways into (0,0),
        // so the position the engine asks for is noted as well.
        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // The super call keeps the shadow's own description line, and the appended position
            // lands on that same line, which BALLOON depends on.
            super.drawBitmap(bitmap, left, top, paint);
            shadowOf(this).appendDescription(" from (" + left + "," + top + ")");
        }
    };

    /** Does the host's part: creates the engine, allows drawing, gives it a 480x800 window. */
    private void startEngine() {
        // create() runs the service's own onCreate before the engine is asked for, as a real host
        // would.
        engine = Robolectric.buildService(BalloonWallpaperService.class).create().get().onCreateEngine();
        // The engine is never attached to a host here, so the flag that lets it draw is set
        // directly.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Without this, the engine's draws would go to a canvas the test cannot read.
        ReflectionHelpers.setField(Shadow.extract(holder.getSurface()), "canvas", canvas);
        // Same order as a host: create, then the window size the frames are laid out in, then
        // visibility.
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);
    }

    /** What was drawn since the last call. */
    private String drawn() {
        String description = shadowOf(canvas).getDescription();
        // Clearing the history makes each call return only what was drawn since the previous call.
        shadowOf(canvas).resetCanvasHistory();
        return description;
    }

    private String frameAfter(int millis) {
        // Discards draws made before the wait, so the result holds only the frames run during the
        // given millis; in the hidden-engine test, 160 ms yields four backgrounds.
        drawn();
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        return drawn();
    }

    /**
     * Positions come back in draw order, and tests pair index i across frames, so they rely on the
     * balloons being drawn in the same order each frame.
     */
    private static List<float[]> balloons(String frame) {
        List<float[]> positions = new ArrayList<>();
        Matcher matcher = BALLOON.matcher(frame);
        while (matcher.find()) {
            positions.add(new float[] {Float.parseFloat(matcher.group(1)), Float.parseFloat(matcher.group(2))});
        }
        return positions;
    }

    @Test
    public void pickerListsTheWallpaperWithItsSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        // GET_META_DATA is needed because WallpaperInfo reads the service's wallpaper meta-data
        // for its settings activity, description and thumbnail.
        List<ResolveInfo> services = packageManager.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(BalloonWallpaperService.class.getName(), services.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_WALLPAPER", services.get(0).serviceInfo.permission);

        WallpaperInfo info = new WallpaperInfo(context, services.get(0));
        assertEquals(BalloonWallpaperSettings.class.getName(), info.getSettingsActivity());
        assertEquals(context.getString(R.string.wallpaper_description), info.loadDescription(packageManager));
        assertNotNull(info.loadThumbnail(packageManager));
    }

    @Test
    public void framesDrawTheCentredBackgroundThenRisingBalloons() {
        startEngine();
        // Two frames at no time passed: the balloon added by the first is still waiting out its delay.
        String frames = drawn();
        // Splitting on a word gives one more piece than it has occurrences: two backgrounds give
        // three pieces.
        assertEquals(2, frames.split("background_").length - 1);
        assertFalse(frames.contains("balloon_"));

        // 240 = (0.5 - 0) x 480 moves the 960 wide bitmap, centred at -240, to the window's edge.
        assertEquals(DRAWN + "background_1 from (240.0,0.0)", frameAfter(40).split("\n")[0]);

        // Six seconds is given so that balloons are already on screen; the next two frames are
        // then compared one balloon at a time.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        List<float[]> before = balloons(frameAfter(40));
        List<float[]> after = balloons(frameAfter(40));
        assertEquals(101, after.size());
        for (int i = 0; i < after.size(); i++) {
            // Canvas y grows downward, so a smaller y means the balloon rose between frames.
            assertTrue(after.get(i)[1] < before.get(i)[1]);
        }
    }

    @Test
    public void choosingABackgroundStoresItAndTheEngineDrawsIt() {
        startEngine();
        BalloonWallpaperSettings settings = Robolectric.buildActivity(BalloonWallpaperSettings.class).setup().get();
        ListView list = settings.getListView();
        assertEquals("Background", ((Preference) list.getAdapter().getItem(0)).getTitle());

        // Clicking the first preference opens its choice dialog, which only shows once the looper
        // has run.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 6 is the seventh choice, which stores "Background 7" under the key spelled
        // "backgroud_change".
        choices.performItemClick(choices.getAdapter().getView(6, null, choices), 6, 6);
        ShadowLooper.idleMainLooper();

        assertEquals("Background 7", settings.getSharedPreferences(BalloonWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .getString("backgroud_change", null));
        // The very next frame draws the new background, so the engine picks up the stored change
        // without being restarted.
        assertTrue(frameAfter(40).startsWith(DRAWN + "background_7 "));
    }

    @Test
    public void aStoredNumberOutsideTheBackgroundsKeepsTheFirst() {
        startEngine();
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(BalloonWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("backgroud_change", "Background 21").commit();
        assertTrue(frameAfter(40).startsWith(DRAWN + "background_1 "));
    }

    @Test
    public void offsetsMoveBackgroundAndBalloonsAtOnce() {
        startEngine();
        // A second of frames so that balloons exist before the offsets move.
        frameAfter(1000);
        // onOffsetsChanged draws at once, so drawn() is read without running the looper.
        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
        List<float[]> left = balloons(drawn());
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        String frame = drawn();
        // (0.5 - 1) x 480, half the background's width: 480 left of where offset 0 put it.
        assertEquals(DRAWN + "background_1 at (-480,0) from (-240.0,0.0)", frame.split("\n")[0]);
        List<float[]> right = balloons(frame);
        assertFalse(right.isEmpty());
        for (int i = 0; i < right.size(); i++) {
            // The background goes from (0.5 - 0) x 480 = 240 to (0.5 - 1) x 480 = -240, a shift of
            // 480, and every balloon's x must shift by the same 480 while its y stays.
            assertEquals(left.get(i)[0] - 480, right.get(i)[0], 0.01);
            assertEquals(left.get(i)[1], right.get(i)[1], 0.01);
        }
    }

    @Test
    public void hiddenOrDestroyedEnginesDrawNothing() {
        startEngine();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<float[]> before = balloons(frameAfter(40));
        engine.onVisibilityChanged(false);
        // A whole minute of looper time while hidden must draw nothing.
        assertEquals("", frameAfter(60000));

        // Shown again a minute later, the balloons go on from where they stopped.
        engine.onVisibilityChanged(true);
        // Becoming visible draws a frame straight away, without the looper running.
        List<float[]> after = balloons(drawn());
        assertFalse(before.isEmpty());
        for (int i = 0; i < before.size(); i++) {
            assertEquals(before.get(i)[1], after.get(i)[1], 0.01);
        }
        assertEquals(4, frameAfter(160).split("background_").length - 1);

        // After the surface is gone, frames must stop even though the engine is still marked
        // visible.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals("", frameAfter(200));

        engine.onVisibilityChanged(true);
        List<Bitmap> bitmaps = new ArrayList<>();
        // The bitmaps are collected before onDestroy so the test can check afterwards that each
        // one was recycled.
        for (Object bubble : ReflectionHelpers.<Vector<?>>getField(engine, "bubbles")) {
            bitmaps.add(ReflectionHelpers.getField(bubble, "bubble_bitmap"));
        }
        engine.onDestroy();
        assertFalse(bitmaps.isEmpty());
        for (Bitmap bitmap : bitmaps) {
            assertTrue(bitmap.isRecycled());
        }
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(BalloonWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("backgroud_change", "Background 2").commit();
        // After onDestroy the background is null, and a newly stored choice still draws nothing.
        assertNull(ReflectionHelpers.getField(engine, "background"));
        assertEquals("", frameAfter(200));
    }
}
