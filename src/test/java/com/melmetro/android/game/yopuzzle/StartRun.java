package com.melmetro.android.game.yopuzzle;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;

import com.melmetro.android.game.yopuzzleBirds.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.GameServerStub;
import stubs.ImageSearchStub;

/**
 * The start run (see README): YoPuzzle under Robolectric with the stand-ins of stubs/ running and the
 * settings pointing at them, the host's storage mounted and its media provider registered; prints which screen opened and saves a screenshot of it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalAlbumsTest.WallpaperShadow.class)
public class StartRun {

    @Test
    public void start() throws Exception {
        GameServerStub server = new GameServerStub();
        ImageSearchStub search = new ImageSearchStub();
        try {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
            prefs.putString("server_url", server.getUrl());
            prefs.putString("search_url", search.getSearchUrl());
            prefs.putString("photo_url", search.getPhotoUrl());
            // commit() writes synchronously, so the URLs are stored before buildActivity below
            // reads any setting.
            prefs.commit();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Robolectric.setupContentProvider(LocalAlbumsTest.MediaProvider.class, "media");
            // Gives every player a 100 ms duration and no preparation delay, so players the app
            // creates from resources can be prepared and started.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));

            // visible() attaches the window, which gives the decor view a measured size; without
            // it the width and height used below could be 0, and Bitmap.createBitmap throws for a
            // zero dimension.
            YoPuzzle activity = Robolectric.buildActivity(YoPuzzle.class).setup().visible().get();
            Gallery gallery = (Gallery) activity.findViewById(R.id.game_gallery);
            if (gallery != null) {
                // Index 0 of the game_mode array is printed as the mode; which mode the screen
                // actually has selected is not read.
                System.out.println("YoPuzzle opened the main screen: " + gallery.getCount() + " game types, mode "
                        + activity.getResources().getStringArray(R.array.game_mode)[0]);
            } else {
                System.out.println("YoPuzzle opened another screen than the main one");
            }
            View root = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // A -Dscreenshot=path system property overrides the output file; a relative path
            // resolves against the working directory.
            File file = new File(System.getProperty("screenshot", "target/start.png"));
            // getAbsoluteFile comes first because a bare name such as "start.png" has a null
            // getParentFile.
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The quality argument has no effect for PNG, which is lossless.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
            search.stop();
        }
    }
}
