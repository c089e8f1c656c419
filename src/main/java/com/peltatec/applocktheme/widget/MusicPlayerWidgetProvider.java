/*
 * Renders a home-screen music widget from broadcasts. Every received intent builds a fresh
 * RemoteViews, wires the icon to open MainActivity and the play, previous and next buttons to
 * service actions, then pushes it to all instances of this provider. When the intent carries a
 * SongInfo under "mp3", it also sets the duration, picks the play/pause image from "isPlaying"
 * and, if the album changed, shows either media-store album art or a disk image chosen by the
 * "time" extra. lastAlbumId is the only state kept between calls on one instance.
 */
package com.peltatec.applocktheme.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.io.Serializable;

import com.peltatec.applocktheme.MainActivity;
import com.peltatec.util.image.ImageUtils;
import com.stephenapplcokpro.theme.love.R;

public class MusicPlayerWidgetProvider extends AppWidgetProvider {

	/**
	 * Holds the eight fallback disk drawables that the no-art branch indexes.
	 */
	public MusicPlayerWidgetProvider() {
		diskIcons = new int[]{R.drawable.widget_icon_disk1,
				R.drawable.widget_icon_disk2,
				R.drawable.widget_icon_disk3,
				R.drawable.widget_icon_disk4,
				R.drawable.widget_icon_disk5,
				R.drawable.widget_icon_disk6,
				R.drawable.widget_icon_disk7,
				R.drawable.widget_icon_disk8};
	}
	
	/**
	 * Starting at -1 makes the first song load artwork unless its album id is also -1.
	 */
	private long lastAlbumId = -1;
	
	final int[] diskIcons;
	
	/**
	 * Appends the album id to the media-store album-art URI and decodes that stream; any exception
	 * or an undecodable stream yields null, which sends the caller to the disk fallback.
	 */
	private Bitmap loadAlbumArt(Context context, SongInfo songInfo){
		Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
        
        Uri songAlbumArtUri = ContentUris.withAppendedId(
        		albumArtUri, songInfo.getAlbumId());
        
        Bitmap b = null;
        
        // try-with-resources closes the stream on both success and failure.
        try (InputStream inputStream =
                context.getContentResolver()
                    .openInputStream(songAlbumArtUri)) {
            b = BitmapFactory.decodeStream(inputStream);

        } catch (Exception e) {
        }
        
        return b;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		super.onReceive(context, intent);
		
		RemoteViews updateViews = new RemoteViews(context.getPackageName() , R.layout.layout_music_player_widget_provider);
		
		// Register an onClickListener
		Intent clickIntent = new Intent();
		
		clickIntent.setClass(context, MainActivity.class);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this activity
		// intent and refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.music_player_widget_icon, pendingIntent);
		
		Serializable songExtra = intent.getSerializableExtra("mp3");
		// A missing extra or one of another type gives null, so only the shared button wiring and
		// the widget push happen.
		SongInfo songInfo = (songExtra instanceof SongInfo) ? (SongInfo)songExtra : null;
		
		if(null != songInfo){
			// Artwork is redrawn only when the album differs from the last one seen;
			// the duration and the play/pause icon are set on every song broadcast.
			updateViews.setTextViewText(R.id.music_player_widget_time, songInfo.getDuration());
			if(lastAlbumId != songInfo.getAlbumId()){
				Bitmap albumArt = loadAlbumArt(context, songInfo);
				
				if(null != albumArt){
					Bitmap albumIcon = ImageUtils.createIconBitmap(albumArt);
					updateViews.setImageViewBitmap(R.id.music_player_widget_icon1, albumArt);
					updateViews.setImageViewBitmap(R.id.music_player_widget_icon, albumIcon);
				}else{
					int time = intent.getIntExtra("time", 0);
					
					// The double modulo keeps the index in 0..7 for negative times: -3 % 8 = -3,
					// +8 = 5, %8 = 5; for 10: 2, +8 = 10, %8 = 2.
					int icon = diskIcons[((time % diskIcons.length) + diskIcons.length) % diskIcons.length];
					
					// Clears the overlay image so no earlier album art shows over the disk.
					updateViews.setImageViewResource(R.id.music_player_widget_icon1, R.drawable.transparent_bg);
					updateViews.setImageViewResource(R.id.music_player_widget_icon, icon);
				}
			}
			
			// Recorded even when no art was found, so the same album does not pick another disk.
			lastAlbumId = songInfo.getAlbumId();
			
			// A true "isPlaying" shows the pause image, so the button shows the action that will
			// happen next.
			if(intent.getBooleanExtra("isPlaying", false)){
				updateViews.setImageViewResource(R.id.music_player_widget_btn_play, R.drawable.widget_btn_pause);
			}else{
				updateViews.setImageViewResource(R.id.music_player_widget_btn_play, R.drawable.widget_btn_play);
			}
		}
		
		Intent playIntent = new Intent("com.audio.action_play_pause_demo_theme_start");
		// These three PendingIntents share request code 0 but stay distinct because their actions
		// differ.
		PendingIntent playPendingIntent = PendingIntent.getService(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.music_player_widget_btn_play, playPendingIntent);
		
		
		Intent prevIntent = new Intent("com.audio.action_prev_demo_theme_start");
		PendingIntent prevPendingIntent = PendingIntent.getService(context, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.music_player_widget_btn_prev, prevPendingIntent);
		
		Intent nextIntent = new Intent("com.audio.action_next_demo_theme_start");
		PendingIntent nextPendingIntent = PendingIntent.getService(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.music_player_widget_btn_next, nextPendingIntent);
				
		ComponentName thisWidget = new ComponentName(context, MusicPlayerWidgetProvider.class);
		
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Updating by ComponentName applies the views to every placed instance of this widget.
		manager.updateAppWidget(thisWidget, updateViews);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d("DEBUG", "onUpdate");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
}
