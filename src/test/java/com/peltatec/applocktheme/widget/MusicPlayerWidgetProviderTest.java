/*
 * Robolectric tests send update broadcasts to MusicPlayerWidgetProvider, each carrying a SongInfo
 * under the "mp3" extra, then inspect the views rendered into one placed widget. The Host shadow
 * forwards updates made by component name to every widget id of that provider. The Device shadow
 * lets implicit service intents through. The helpers build the broadcast, deliver it and read the
 * widget's views back.
 */
package com.peltatec.applocktheme.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.peltatec.applocktheme.MainActivity;
import com.peltatec.util.image.ImageUtils;
import com.stephenapplcokpro.theme.love.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MusicPlayerWidgetProviderTest.Host.class, MusicPlayerWidgetProviderTest.Device.class})
public class MusicPlayerWidgetProviderTest {

	/** The home screen: views for the provider go to each placed widget. */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Resolving the ids here is what lets views pushed by component name reach the widget
			// created in the id field.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** As on a device, a target below SDK 21 may start services by implicit intents. */
	@Implements(className = "android.app.ContextImpl")
	public static class Device extends ShadowContextImpl {
		/**
		 * The empty body skips the check, so the implicit service intents behind the buttons start
		 * without throwing.
		 */
		@Override
		protected void validateServiceIntent(Intent service) {
		}
	}

	// JUnit makes a new instance per test, so each test gets a freshly placed widget and its own
	// id.
	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
	final int id = host.createWidget(MusicPlayerWidgetProvider.class, R.layout.layout_music_player_widget_provider);

	Intent song(long albumId, String duration) {
		SongInfo song = new SongInfo();
		song.albumId = albumId;
		song.duration = duration;
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("mp3", song);
	}

	// Idling the main looper runs the broadcast delivery before any assertion reads the views.
	void send(Intent intent) {
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	View view(int viewId) {
		return host.getViewFor(id).findViewById(viewId);
	}

	int shown(int viewId) {
		// This gives the resource id the drawable came from, so resource images can be compared
		// with R.drawable constants.
		return shadowOf(((ImageView) view(viewId)).getDrawable()).getCreatedFromResId();
	}

	int width(int viewId) {
		// Bitmaps have no resource id, so the art views are told apart by their widths instead.
		return ((ImageView) view(viewId)).getDrawable().getIntrinsicWidth();
	}

	String time() {
		return ((TextView) view(R.id.music_player_widget_time)).getText().toString();
	}

	@Test
	public void songShowsAlbumArtOrDiskAndPlayState() {
		var art = getClass().getResourceAsStream("/albumart.png");
		shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://media/external/audio/albumart/7"), art);
		send(song(7, "3:25").putExtra("isPlaying", true));
		// The read throws, which shows the provider closed the art stream after decoding it.
		assertThrows(Exception.class, art::read);
		assertEquals("3:25", time());
		assertEquals(4, width(R.id.music_player_widget_icon1));
		assertEquals(2, width(R.id.music_player_widget_icon));
		assertEquals(R.drawable.widget_btn_pause, shown(R.id.music_player_widget_btn_play));

		// No stream is registered for album 8, so both art views fall back to resources, and
		// without isPlaying the play button shows.
		send(song(8, "1:00").putExtra("time", -3));
		assertEquals(R.drawable.widget_icon_disk6, shown(R.id.music_player_widget_icon));
		assertEquals(R.drawable.transparent_bg, shown(R.id.music_player_widget_icon1));
		assertEquals(R.drawable.widget_btn_play, shown(R.id.music_player_widget_btn_play));
	}

	@Test
	public void sameAlbumAgainRedrawsTimeAndPlayState() {
		// Calling onReceive directly, twice for album 0, checks that an unchanged album still
		// refreshes the time and the play state.
		MusicPlayerWidgetProvider provider = new MusicPlayerWidgetProvider();
		provider.onReceive(app, song(0, "3:25").putExtra("time", 5));
		provider.onReceive(app, song(0, "9:59").putExtra("time", 2).putExtra("isPlaying", true));
		assertEquals("9:59", time());
		assertEquals(R.drawable.widget_icon_disk6, shown(R.id.music_player_widget_icon));
		assertEquals(R.drawable.widget_btn_pause, shown(R.id.music_player_widget_btn_play));
	}

	@Test
	public void broadcastWithoutSongStillWiresIconAndButtons() {
		// A String under "mp3" is not a SongInfo, so no time is shown, yet the click targets must
		// still be set.
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("mp3", "not a song"));
		assertEquals("", time());
		view(R.id.music_player_widget_icon).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		int[] buttons = {R.id.music_player_widget_btn_play, R.id.music_player_widget_btn_prev, R.id.music_player_widget_btn_next};
		String[] actions = {"play_pause", "prev", "next"};
		for (int i = 0; i < buttons.length; i++) {
			view(buttons[i]).performClick();
			// Each action is built from its name; for example, play_pause gives
			// com.audio.action_play_pause_demo_theme_start.
			assertEquals("com.audio.action_" + actions[i] + "_demo_theme_start", shadowOf(app).getNextStartedService().getAction());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void iconBitmapIsRoundCutOfCentredSquare() {
		Bitmap art = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		art.eraseColor(Color.RED);
		Bitmap icon = ImageUtils.createIconBitmap(art);
		assertEquals(20, icon.getWidth());
		assertEquals(20, icon.getHeight());
		assertEquals(Color.RED, icon.getPixel(10, 10));
		assertEquals(Color.TRANSPARENT, icon.getPixel(0, 0));
		assertEquals(Color.RED, art.getPixel(0, 0));
	}
}
