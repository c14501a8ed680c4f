/*
 * Single activity that builds every screen up front and swaps them in with setContentView. Screen
 * changes go through a stack: showScreen pushes the view being left, the back key and message 5
 * pop it, the main menu clears it, and popping an empty stack finishes the activity. Screens and
 * the JS bridge report through a main-looper Handler, and onMessage routes those messages to
 * menus, the album chooser, starting or resuming a game, and outside intents. Progress is saved on
 * pause and the game view resumed only while it is the screen showing.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.melmetro.android.game.yopuzzleBirds.R;

import app.album.source.AlbumSource;
import app.data.AlbumChooser;
import app.data.CustomSettings;
import app.data.GameSettings;
import app.data.JsBridge;
import app.data.SaveSlot;
import app.data.SavedGame;
import app.data.SoundManager;
import app.device.DisplayInfo;
import app.device.ImageCache;
import ui.gallery.GameMenuScreen;
import ui.gallery.HelpScreen;
import ui.gallery.SavedGamesPanel;
import ui.gallery.UserAlbumsPanel;

import java.util.ArrayDeque;

/**
 * The launcher activity: creates every screen, shows one at a time and routes their messages.
 */
public class YoPuzzle extends Activity {
    private GameSettings settings;
    private SoundManager sound;
    private ImageCache imageCache;
    private JsBridge jsBridge;
    private AlbumChooser albumChooser;
    private ChoiceGameView choiceGameView;
    private HelpScreen helpScreen;
    private SavedGamesPanel savedGamesPanel;
    private UserAlbumsPanel userAlbumsPanel;
    private ImageSearcherView imageSearcherView;
    private GameView gameView;
    private View menuView;
    private View customView;
    private View helpView;
    private View savedGamesView;
    private View userAlbumsView;
    private View searcherView;
    private View currentView;
    private final ArrayDeque<View> previousViews = new ArrayDeque<View>();
    /** The game type and mode chosen before the album. */
    private CustomSettings gameChoice;

    /**
     * Built on the main looper, so onMessage runs on the UI thread whichever thread posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };

    /**
     * Only what, arg1 and arg2 are set, so obj stays null; messages whose handling reads obj (0,
     * 4, 9, 10, 17, 18, 21) must be sent another way.
     */
    public static void sendMessage(Handler handler, int what, int arg1, int arg2) {
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayInfo.initDisplayInfo(this);
        // Settings are loaded before the sound flags are read from them, so the first sound and
        // music follow the stored preferences.
        settings = GameSettings.getInstance(this);
        settings.loadSettings();
        sound = SoundManager.getInstance(this);
        sound.setSoundEnabled(settings.soundEnabled);
        sound.setMusicEnabled(settings.musicEnabled);
        imageCache = new ImageCache(this);
        jsBridge = new JsBridge(this);
        jsBridge.setUIHandler(handler);

        menuView = getLayoutInflater().inflate(R.layout.main_menu, null);
        new GameMenuScreen(this, menuView, handler);
        menuView.findViewById(R.id.BtnLoadGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playSoundEffect(2);
                // The saved games list is refreshed each time it is opened.
                savedGamesPanel.refresh();
                showScreen(savedGamesView);
            }
        });
        customView = getLayoutInflater().inflate(R.layout.custom_game, null);
        choiceGameView = new ChoiceGameView(this, customView, handler, GameMenuScreen.levelIds[0]);
        helpView = getLayoutInflater().inflate(R.layout.help, null);
        helpScreen = new HelpScreen(this, helpView, handler);
        savedGamesView = getLayoutInflater().inflate(R.layout.saved_games, null);
        savedGamesPanel = new SavedGamesPanel(this, imageCache, savedGamesView, handler);
        userAlbumsView = getLayoutInflater().inflate(R.layout.user_albums, null);
        userAlbumsPanel = new UserAlbumsPanel(this, imageCache, userAlbumsView, jsBridge);
        searcherView = getLayoutInflater().inflate(R.layout.image_searcher, null);
        imageSearcherView = new ImageSearcherView(this, searcherView, handler);
        albumChooser = new AlbumChooser(this, jsBridge);
        gameView = new GameView(this, handler);

        // The menu is set without a push, so the stack starts empty and Back from the menu
        // finishes the activity.
        currentView = menuView;
        setContentView(menuView);
        sound.playMusic(1);
    }

    private void showScreen(View view) {
        previousViews.push(currentView);
        currentView = view;
        setContentView(view);
    }

    private void showPreviousScreen() {
        if (previousViews.isEmpty()) {
            finish();
            return;
        }
        currentView = previousViews.pop();
        setContentView(currentView);
    }

    private void showMainMenu() {
        previousViews.clear();
        currentView = menuView;
        setContentView(menuView);
        // Music restarts only when another type is playing, so going back to the menu keeps a menu
        // track that is already running.
        if (sound.getMusicType() != 1) {
            sound.playMusic(1);
        }
    }

    private void showAlbumChooser(int albumChoice) {
        albumChooser.loadChoice(albumChoice);
        // Opening the chooser while it already shows only loads the new choice, so no second entry
        // lands on the stack.
        if (currentView != albumChooser.getRootView()) {
            showScreen(albumChooser.getRootView());
        }
    }

    private void startGame(SaveSlot slot, CustomSettings custom) {
        SavedGame game = new SavedGame(this);
        game.start(custom.variant, custom.theme, slot.slotIndex, slot.albumInfo, custom);
        // A device gallery pick starts at the picked image, a search pick at the searcher's.
        if (slot.albumInfo.sourceType == 3) {
            game.currentLevel = slot.startLevel;
        } else if (slot.albumInfo.sourceType == 4) {
            game.currentLevel = slot.albumInfo.searcher.selectedIndex;
        }
        playGame(game);
    }

    private void playGame(SavedGame game) {
        // The album source is built from the save's album info, and GameFlow joins it to the save
        // before the game view loads it; the game view is then pushed like any screen and the game
        // music starts.
        AlbumSource source = AlbumSource.createSource(this, game.albumInfo);
        gameView.loadGame(new GameFlow(this, game, source));
        showScreen(gameView);
        gameView.requestFocus();
        sound.playMusic(2);
    }

    private void openStorePage() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://market.android.com/details?id=" + DisplayInfo.packageName)));
    }

    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.app_name) + "\nhttps://market.android.com/details?id=" + DisplayInfo.packageName);
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }

    private void onMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // The game type (variant) and mode (theme) are chosen; kid mode offers no web albums.
                gameChoice = (CustomSettings) msg.obj;
                // Theme 1 loads album choice 21; any other theme loads choice 0.
                showAlbumChooser(gameChoice.theme == 1 ? 21 : 0);
                break;
            case 1:
                // arg1 picks the screen: 0 is the main menu, 3 the custom game with arg2 as the
                // variant, and 8 help with arg2 as the tour type; other values do nothing.
                if (msg.arg1 == 0) {
                    showMainMenu();
                } else if (msg.arg1 == 3) {
                    choiceGameView.setVariant(msg.arg2);
                    showScreen(customView);
                } else if (msg.arg1 == 8) {
                    helpScreen.setTourType(msg.arg2);
                    showScreen(helpView);
                }
                break;
            case 3:
                showAlbumChooser(4);
                break;
            case 4:
                // Uses gameChoice from an earlier message 0 or 17, so the game type and mode must
                // be chosen before this arrives.
                startGame((SaveSlot) msg.obj, gameChoice);
                break;
            case 5:
                showPreviousScreen();
                break;
            case 7:
                openStorePage();
                break;
            case 9:
            case 10: {
                SaveSlot slot = (SaveSlot) msg.obj;
                // These start with the slot's own custom settings; gameChoice is left as it is.
                startGame(slot, slot.customSettings);
                break;
            }
            case 11:
                // The sign-in service is not rebuilt; after a sign in the account page shows.
                showAlbumChooser(2);
                break;
            case 12:
                albumChooser.reload();
                break;
            case 15:
                showScreen(searcherView);
                break;
            case 16:
                userAlbumsPanel.reload();
                showScreen(userAlbumsView);
                break;
            case 17: {
                SavedGame save = (SavedGame) msg.obj;
                // More albums from the resumed game go on with its game type and mode.
                gameChoice = save.customSettings != null ? save.customSettings : new CustomSettings();
                // The save's game and mode are written over gameChoice, which is the save's own
                // settings object when it has one.
                gameChoice.variant = save.game;
                gameChoice.theme = save.gameMode;
                playGame(save);
                break;
            }
            case 18: {
                SavedGame save = new SavedGame(this);
                // Deleting needs only the file path, so a fresh SavedGame is pointed at it.
                save.filePath = (String) msg.obj;
                save.deleteCurrentSave();
                break;
            }
            case 19:
                shareApp();
                break;
            case 21:
                imageCache.remove((String) msg.obj);
                break;
            case 80:
            case 81:
            case 82:
                // The ad service is not rebuilt: nothing is shown.
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In a game, Back goes to the game view, which decides whether it was handled; on any
            // other screen it always pops one screen.
            if (currentView == gameView) {
                return gameView.onKeyDown(keyCode, event);
            }
            showPreviousScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Progress is saved only while a game is on screen; the music pauses either way.
        if (currentView == gameView) {
            gameView.saveProgress();
        }
        sound.pauseMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentView == gameView) {
            gameView.onResume();
        }
        sound.resumeMusic();
    }

    @Override
    protected void onDestroy() {
        // The screens and helpers that hold resources are released first, then the sound manager,
        // before the platform teardown.
        gameView.releaseResources();
        imageSearcherView.release();
        savedGamesPanel.release();
        userAlbumsPanel.stop();
        albumChooser.releaseImages();
        sound.release();
        super.onDestroy();
    }
}
