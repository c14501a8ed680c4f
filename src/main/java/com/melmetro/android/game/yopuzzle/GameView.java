/*
 * Hosts one jigsaw round inside a FrameLayout that stacks a puzzle board, a full-screen picture
 * preview, a load/error panel and a flipper for overlay screens such as the menu, score panel,
 * name screen and bottle screen. loadGame must run first: it picks the board by game id, stores
 * the flow, saved game and album source, and calls startLevel to request a picture. Loader
 * results, timer ticks and button actions arrive on the private GameHandler and are dispatched by
 * handleGameMessage. A completed load starts a round, and a solved board goes through
 * onPuzzleSolved to a bottle screen, a name screen or the next level. Outgoing events go to the
 * handler given to the constructor, and the state field decides how back keys and touches are
 * treated.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.FileProvider;

import com.melmetro.android.game.yopuzzle.PuzzleView.PuzzleView;
import com.melmetro.android.game.yopuzzle.PuzzleView.ScrambledPuzzleBoard;
import com.melmetro.android.game.yopuzzleBirds.R;

import app.album.source.AlbumSource;
import app.data.GameSettings;
import app.data.SavedGame;
import app.data.SoundManager;
import app.device.DisplayInfo;
import ui.gallery.DriftBottleScreen;
import ui.gallery.GameMenu;
import ui.gallery.LevelDoneScreen;
import ui.gallery.MasterNameScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Random;

import org.json.JSONObject;

public class GameView extends FrameLayout {
    /**
     * Codes dispatched by handleGameMessage. GameMenu, LevelDoneScreen, MasterNameScreen and
     * DriftBottleScreen get the internal handler in their constructors, so these codes can arrive
     * from them as well as from this class; the non-private ones are package-visible.
     */
    private static final int MSG_QUIT_DIALOG = -1;
    private static final int MSG_SHOW_LOADING = 0;
    private static final int MSG_LOAD_COMPLETE = 1;
    private static final int MSG_LOAD_FAILED = 2;
    /**
     * 图片保存完成
     */
    static final int MSG_EXPORT_COMPLETE = 4;
    /**
     * 图片保存失败
     */
    static final int MSG_EXPORT_EXCEPTION = 5;
    static final int MSG_WALLPAPER_SUCCESS = 6;
    static final int MSG_WALLPAPER_EXCEPTION = 7;
    /**
     * 没有图片。
     */
    private static final int MSG_NO_IMAGES = 8;
    /**
     * 名字已提交。
     */
    static final int MSG_MASTER_NAME_SUBMITTED = 10;
    static final int MSG_GALLERY_ERROR = 11;
    static final int MSG_GALLERY_MESSAGE = 12;
    static final int MSG_DBOTTLE_FAIL = 13;
    private static final int MSG_RESTART_DIALOG = 14;
    private static final int MSG_GAME_RESTART = 15;
    private static final int MSG_GAME_NEXT_LEVEL = 16;
    private static final int MSG_SAVE_PICTURE = 17;
    private static final int MSG_SHOW_WALLPAPER_CONFIRM = 18;
    private static final int MSG_BACK_PRESSED = 19;
    private static final int MSG_SEARCHING_ALBUMS = 20;
    private static final int MSG_THUMB_VIEW = 21;
    /**
     * 重置视图.
     */
    private static final int MSG_RESET_VIEW = 22;
    /**
     * 导出图片。
     */
    private static final int MSG_EXPORT_IMAGE = 23;
    private static final int MSG_RATE_GAME = 25;
    private static final int MSG_NEXT_STYLE = 26;
    private static final int MSG_SHOW_SCORE = 27;
    private static final int MSG_SHOW_EDGE = 28;
    private static final int MSG_SETTINGS = 29;
    private static final int MSG_SHARE = 32;

    /**
     * Dialog type ids passed to showDialog and read back with Dialogs.getType in dialogListener;
     * the settings dialog is created with type 5, which matches none of them.
     */
    private static final int DIALOG_RESTART = 0;
    private static final int DIALOG_WALLPAPER = 1;
    private static final int DIALOG_RATE_GAME = 2;
    private static final int DIALOG_CANCEL_GAME = 3;
    private static final int DIALOG_QUIT_CONFIRM = 4;
    /**
     * Values of the state field. set_state enforces a transition table, but pauseGame, resumeGame,
     * beginNewRound and onPuzzleSolved assign the field directly and bypass it.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_SOLVED = 2;
    private static final int STATE_GALLERY_RESULT = 3;
    private static final int STATE_PAUSED = 4;
    /**
     * Values of loadState; 0, set by loadGame and passed by MSG_SHOW_LOADING, is the loading case
     * handled by the default branch of showLoadState.
     */
    private static final int LOAD_OK = 1;
    private static final int LOAD_FAIL = 2;
    private static final int LOAD_NO_PICTURE = 8;
    private final Context context;
    /**
     * Receives every outgoing message from the postMessage helpers; it is separate from the
     * internal handler below.
     */
    private final Handler uiHandler;
    /**
     * Runs the timer runnable and receives all inbound messages, including those posted by the
     * picture loader and the overlay screens.
     */
    private final GameHandler handler;
    private final GameSettings settings;
    private View loadPictureView;
    private ViewFlipper loadPictureFlipper;
    private ImageView pictureImage;
    private com.melmetro.android.game.yopuzzle.PuzzleView.PuzzleView puzzleBoard;
    private LevelDoneScreen scorePanel;
    private GameMenu gameMenu;
    private MasterNameScreen masterNameScreen;
    private DriftBottleScreen bottleScreen;
    private Dialogs dialog;
    private SavedGame gameData;
    /**
     * Set to 1 by loadGame and incremented by each beginNewRound, so it is already 2 after the
     * first picture loads; onQuitRequested offers the rate dialog once it exceeds 10.
     */
    private int roundCount;
    private int levelCount;
    private AlbumSource pictureLoader;
    /**
     * Compared with LOAD_OK by enableBoard, so the board's menu button stays hidden until a
     * picture has loaded.
     */
    private int loadState;
    /**
     * Seconds counted by tickRunnable while playing; it is reset by beginNewRound and passed to
     * addScore when the puzzle is solved.
     */
    private int elapsedSeconds;
    /**
     * A UTC Time is used only to format elapsedSeconds as minutes and seconds, so no timezone
     * offset shifts the shown value.
     */
    private final Time clock;
    private int state = STATE_INIT;
    private GameFlow gameFlow;
    /**
     * Set by beginNewRound and cleared on the first touch release in STATE_GALLERY_RESULT, so the
     * name screen is shown only once per round.
     */
    private boolean nameScreenPending;
    /**
     * Set by MSG_SHOW_SCORE and cleared by showResultView; in STATE_GALLERY_RESULT it decides
     * whether touches hide or reshow the score panel.
     */
    private boolean scoreRequested;
    /**
     * Holds at most one view at a time, because showContentView removes all children before adding
     * a new one.
     */
    private ViewFlipper contentFlipper;
    /**
     * BtnSkipLevel and BtnReload both rerun startLevel for the current level; BtnMainMenu goes
     * through the quit flow, which may still stop on a confirmation dialog.
     */
    private View.OnClickListener buttonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            SoundManager.playSoundEffect(2);
            switch (v.getId()) {
                case R.id.BtnSkipLevel:
                    hideContent();
                    startLevel();
                    break;
                case R.id.BtnMainMenu:
                    hideContent();
                    onQuitRequested();
                    break;
                case R.id.BtnReload:
                    hideContent();
                    startLevel();
                    break;
            }
        }
    };
    /** 游戏计时器。 */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_PLAYING) {
                puzzleBoard.set_game_time(getGameTime());
                elapsedSeconds++;
            }
            handler.postDelayed(tickRunnable, 1000);
        }
    };
    /**
     * A which value of 2 carries out each dialog's action and 3 backs out of it; any other value
     * only plays the click sound.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Dialogs dlg = (Dialogs) dialog;
            SoundManager.playSoundEffect(2);
            if (which == 2) {
                switch (dlg.getType()) {
                    case DIALOG_RESTART:
                        hideContent();
                        restartGame();
                        break;
                    case DIALOG_WALLPAPER:
                        scorePanel.setNextLevelVisible(false);
                        gameFlow.setWallpaper(puzzleBoard.getBitmap(), handler);
                        break;
                    case DIALOG_RATE_GAME:
                        postSimpleMessage(7);
                        break;
                    // Saves and posts directly instead of calling onQuitRequested, which would
                    // open this same dialog again for an unsolved bottle game.
                    case DIALOG_CANCEL_GAME:
                        saveProgress();
                        postMessage(1, 0, 0);
                        break;
                    case DIALOG_QUIT_CONFIRM:
                        onQuitRequested();
                        break;
                }
            } else if (which == 3) {
                switch (dlg.getType()) {
                    case DIALOG_RATE_GAME:
                        // Marking the game as rated stops onQuitRequested from offering this
                        // dialog again.
                        settings.setRatedGame(true);
                        break;
                    case DIALOG_RESTART:
                    case DIALOG_CANCEL_GAME:
                        resumeGame();
                        break;
                    case DIALOG_QUIT_CONFIRM:
                        // The quit dialog can be opened from the pause menu, so declining resumes
                        // play only when the game was paused.
                        if (state == STATE_PAUSED) {
                            resumeGame();
                        }
                        break;
                }
            }
        }
    };

    /**
     * The internal handler must exist before initViews, because createLoadPictureView passes it to
     * the new GameMenu. The set_state call leaves the state at STATE_INIT, and puzzleBoard stays
     * null until loadGame.
     */
    public GameView(Context context, Handler eventHandler) {
        super(context);
        clock = new Time(Time.TIMEZONE_UTC);
        handler = new GameHandler(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.context = context;
        this.uiHandler = eventHandler;
        settings = GameSettings.current();
        puzzleBoard = null;
        set_state(STATE_INIT);
        initViews();
    }

    private void hideGameMenuIfShown() {
        // Only the game menu is hidden here; other content such as the score panel is left in
        // place.
        if (contentFlipper.getCurrentView() == gameMenu.getMenuView()) {
            hideContent();
        }
    }

    /**
     * Called only from initViews, before the views it builds are attached. It creates the game
     * menu, inflates the load/error panel and wires its three buttons, and builds the preview
     * ImageView, which closes and resumes play when it is tapped.
     */
    private void createLoadPictureView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        gameMenu = new GameMenu(context, handler);
        gameMenu.createView();
        loadPictureView = inflater.inflate(R.layout.load_picture, null, false);
        loadPictureView.setFocusable(false);
        loadPictureView.setClickable(true);
        Button button = (Button) loadPictureView.findViewById(R.id.BtnReload);
        button.setOnClickListener(buttonListener);
        button = (Button) loadPictureView.findViewById(R.id.BtnMainMenu);
        button.setOnClickListener(buttonListener);
        button = (Button) loadPictureView.findViewById(R.id.BtnSkipLevel);
        button.setOnClickListener(buttonListener);

        loadPictureFlipper = (ViewFlipper) loadPictureView.findViewById(R.id.LoadPictureFlipper);
        applyRandomTransition(context, loadPictureFlipper);
        pictureImage = new ImageView(context);
        pictureImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        pictureImage.setAdjustViewBounds(true);
        pictureImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 单击图片隐藏全屏预览
                SoundManager.playSoundEffect(2);
                hidePicture();
                resumeGame();
            }
        });
    }

    /**
     * The order of addView sets the z-order: the flipper is lowest, the preview is above it and
     * the load panel is on top. loadGame later inserts the board at index 0, below all three, and
     * every overlay starts out GONE.
     */
    private void initViews() {
        contentFlipper = new ViewFlipper(context);
        contentFlipper.setFocusable(false);
        android.widget.FrameLayout.LayoutParams wrapParams, fillParams;
        wrapParams = new android.widget.FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        fillParams = new android.widget.FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
                Gravity.CENTER);
        createLoadPictureView();
        addView(contentFlipper, wrapParams);
        contentFlipper.setVisibility(GONE);
        addView(pictureImage, wrapParams);
        pictureImage.setVisibility(GONE);
        addView(loadPictureView, fillParams);
        loadPictureView.setVisibility(GONE);
    }

    /**
     * 加载图片界面(错误或正在加载)是否显示。
     */
    private boolean isLoadPictureShown() {
        // isShown is true only when this view and all of its ancestors are visible, not merely
        // when its own visibility is VISIBLE.
        return loadPictureView.isShown();
    }

    /**
     * 是否是指定视图被显示。
     */
    private boolean isViewShown(View view) {
        // The flipper can keep a current child while it is hidden, so its visibility is checked
        // before the child.
        if (contentFlipper.getVisibility() != VISIBLE) {
            return false;
        }
        return contentFlipper.getCurrentView() == view;
    }

    /**
     * Resets to STATE_INIT, which set_state accepts from every state except INIT itself, and
     * clears the old preview. It measures the board so the loader can size the picture to it. The
     * handler passed to the loader is the one whose MSG_LOAD_COMPLETE, MSG_LOAD_FAILED and
     * MSG_NO_IMAGES cases act on a load outcome.
     */
    private void startLevel() {
        set_state(STATE_INIT);
        pictureImage.setImageBitmap(null);
        puzzleBoard.initBounds();
        Point size = new Point();
        puzzleBoard.measureSize(size);
        pictureLoader.startLoading(gameData.currentLevel, size.x, size.y, handler);
    }

    /**
     * The state is assigned after the menu is shown and the board is disabled, and stopping the
     * timer keeps paused time out of the score.
     */
    private void pauseGame() {
        stopTimer();
        showGameMenu();
        disableBoard();
        state = STATE_PAUSED;
    }

    /**
     * startTimer clears any pending tick first, so calling this while already playing does not
     * double the timer rate.
     */
    private void resumeGame() {
        startTimer();
        hideGameMenuIfShown();
        enableBoard();
        state = STATE_PLAYING;
    }

    /**
     * The next-level button is hidden until the MSG_EXPORT_COMPLETE or MSG_EXPORT_EXCEPTION case
     * turns it back on. A null bitmap returns without any further action.
     */
    private void exportPuzzleImage() {
        scorePanel.setNextLevelVisible(false);
        Bitmap bmp = puzzleBoard.getPuzzleBitmap();
        if (bmp == null) {
            return;
        }
        gameFlow.saveToCollections(bmp, handler);
        // The bitmap is recycled right after handing it to saveToCollections, so the export has to use
        // it synchronously.
        bmp.recycle();
    }

    /**
     * All three helpers send to the outgoing handler, never to the internal one.
     */
    private void postMessage(int what, int arg1, int arg2) {
        postMessageObject(what, arg1, arg2, null);
    }

    private void postMessageObject(int what, int arg1, int arg2, Object obj) {
        Message msg = uiHandler.obtainMessage(what, arg1, arg2, obj);
        uiHandler.sendMessage(msg);
    }

    private void postSimpleMessage(int what) {
        postMessageObject(what, 0, 0, null);
    }

    /**
     * Picks, with even odds, either fade in and out or a slide from the left and to the right for
     * the flipper's child changes.
     */
    public static void applyRandomTransition(Context context, ViewFlipper flipper) {
        // 随机产生一个入场动画
        if (new Random().nextBoolean()) {
            flipper.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
        } else {
            flipper.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right));
        }
    }

    /**
     * 分享拼图图片。
     */
    private void shareImage() {
        Bitmap bmp = puzzleBoard.getPuzzleBitmap();
        if (bmp == null) {
            return;
        }
        try {
            File shareFile = File.createTempFile("share", ".jpg");
            FileOutputStream fos = new FileOutputStream(shareFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            bmp.recycle();

            Uri uri = FileProvider.getUriForFile(context, DisplayInfo.packageName + ".provider", shareFile);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT,
                    context.getString(R.string.app_name) + "\nhttps://market.android.com/details?id=" + DisplayInfo.packageName);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示取消游戏的确认对话框。
     */
    private void showCancelDialog() {
        showDialog(DIALOG_CANCEL_GAME);
    }

    private void showRateDialog() {
        showDialog(DIALOG_RATE_GAME);
    }

    private void showRestartDialog() {
        showDialog(DIALOG_RESTART);
    }

    private void showExitDialog() {
        showDialog(DIALOG_QUIT_CONFIRM);
    }

    private void showWallpaperDialog() {
        showDialog(DIALOG_WALLPAPER);
    }

    /**
     * Only the most recent dialog is kept; asking for the same type shows it again, and any other
     * type builds a replacement. Only the rate dialog can be cancelled and has its own negative
     * label; the others use the platform "no" string. Example: showing RESTART twice reuses one
     * Dialogs object, but a settings dialog in between (type 5) forces a rebuild.
     */
    private void showDialog(int type) {
        if (dialog != null && dialog.getType() == type) {
            dialog.show();
            return;
        }
        // set dialog message
        boolean cancellable = true;
        int msgId = 0;
        int negativeResId = android.R.string.no;
        switch (type) {
            case DIALOG_RESTART:
                cancellable = false;
                msgId = R.string.msg_confirm_restart;
                break;
            case DIALOG_QUIT_CONFIRM:
                cancellable = false;
                msgId = R.string.dlg_return_to_main_menu;
                break;
            case DIALOG_WALLPAPER:
                cancellable = false;
                msgId = R.string.confirm_wallpaper;
                break;
            case DIALOG_RATE_GAME:
                msgId = R.string.confirm_rategame;
                negativeResId = R.string.btn_dont_show;
                break;
            case DIALOG_CANCEL_GAME:
                cancellable = false;
                msgId = R.string.dlg_dbottle_cancel_msg;
                break;
            default:
                cancellable = false;
                break;
        }
        String title = context.getString(R.string.app_name);
        String message = context.getString(msgId);
        Dialogs.DialogBuilder builder = new Dialogs.DialogBuilder(context);
        builder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.yes).setCancelable(cancellable);
        if (negativeResId != 0) {
            builder.setNegativeButton(negativeResId);
        }
        builder.setButtonListener(dialogListener);
        dialog = builder.create(type);
        dialog.show();
    }

    /**
     * The parameter shadows the state field. A repeated request for the state already shown
     * returns early. LOAD_OK hides the panel, the loading case shows child 0, and both error cases
     * show child 1 with their own text; Reload is offered only for LOAD_FAIL. Overlays and the
     * preview are always hidden first.
     */
    private void showLoadState(int state) {
        if (state == loadState && isLoadPictureShown()) {
            return;
        }
        loadState = state;
        boolean visible, showError;
        switch (state) {
            case LOAD_OK:
                visible = showError = false;
                break;
            case LOAD_FAIL:
                visible = showError = true;
                // 显示错误提示
                ((TextView) loadPictureFlipper.findViewById(R.id.LoadErrorTips)).setText(R.string.text_load_exception);
                loadPictureFlipper.findViewById(R.id.BtnReload).setVisibility(View.VISIBLE);
                break;
            case LOAD_NO_PICTURE:
                // 没有图片。
                visible = showError = true;
                ((TextView) loadPictureFlipper.findViewById(R.id.LoadErrorTips)).setText(R.string.text_no_picture);
                loadPictureFlipper.findViewById(R.id.BtnReload).setVisibility(View.GONE);
                break;
            default:
                visible = true;
                showError = false;
                break;
        }
        hideContent();
        pictureImage.setVisibility(GONE);
        loadPictureFlipper.setDisplayedChild(showError ? 1 : 0);
        if (visible) {
            loadPictureView.setVisibility(VISIBLE);
        } else {
            loadPictureView.setVisibility(GONE);
        }
    }

    /**
     * The load panel and the preview are hidden so that only the new overlay covers the board.
     */
    private void showContentView(View view) {
        loadPictureView.setVisibility(GONE);
        pictureImage.setVisibility(GONE);
        contentFlipper.removeAllViews();
        contentFlipper.addView(view);
        contentFlipper.setVisibility(VISIBLE);
    }

    /**
     * Shows the board's full picture with a 250 ms fade, above the board and the flipper.
     */
    private void showPictureFadeIn() {
        Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        anim.setDuration(250);
        pictureImage.setAnimation(anim);
        pictureImage.setImageBitmap(puzzleBoard.getBitmap());
        pictureImage.setVisibility(VISIBLE);
    }

    /**
     * 显示结果界面。
     */
    private void showResultView() {
        // masterNameScreen is created in the album-finished branch of onPuzzleSolved, which is the
        // only place that sets STATE_GALLERY_RESULT, the one state whose touch handler calls this.
        showContentView(masterNameScreen.getView());
        scoreRequested = false;
    }

    /**
     * 显示关卡结果面板。
     */
    private void showScorePanel(boolean showAll) {
        // The panel is created once and reused. It reads the last and total scores from the saved
        // game, so addScore must already have run.
        postSimpleMessage(80);
        if (scorePanel == null) {
            scorePanel = new LevelDoneScreen(context, handler, settings);
        }
        int levelScore = gameData.lastScore;
        int totalScore = gameData.totalScore;
        int game = gameData.game;

        scorePanel.show(game, showAll, levelScore, totalScore);
        showContentView(scorePanel.getView());
    }

    /**
     * 显示游戏菜单。
     */
    private void showGameMenu() {
        showContentView(gameMenu.getMenuView());
    }

    /** 格式化已用时间(秒)为一个字符串。 */
    private String getGameTime() {
        // For example, 75 seconds sets the clock to 75000 ms and formats as 01:15. %M shows
        // minutes within the hour, so 3675 seconds also shows 01:15.
        clock.set(elapsedSeconds * 1000);
        return clock.format("%M:%S");
    }

    private void showSettingsDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.jigsaw_settings, null);
        CheckBox cb = (CheckBox) view.findViewById(R.id.cb_pieces_tray);
        cb.setChecked(settings.piecesTrayEnabled);

        Spinner sp = (Spinner) view.findViewById(R.id.sp_tray_size_modes);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.tray_size_modes,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        // A stored mode outside 0..2 is reset to 0 before it is used as the spinner position.
        if (settings.traySizeMode < 0 || settings.traySizeMode > 2) {
            settings.traySizeMode = 0;
        }
        sp.setSelection(settings.traySizeMode);

        cb = (CheckBox) view.findViewById(R.id.cb_piece_sort);
        cb.setChecked(settings.pieceSortEnabled);
        cb = (CheckBox) view.findViewById(R.id.cb_piece_shadow);
        cb.setChecked(settings.pieceShadowEnabled);
        cb = (CheckBox) view.findViewById(R.id.cb_piece_scale);
        cb.setChecked(settings.pieceScaleEnabled);
        // The scale checkbox is hidden, but its state is still written back when the dialog is
        // confirmed.
        cb.setVisibility(View.GONE);

        Dialogs.DialogBuilder builder = new Dialogs.DialogBuilder(context);
        builder.setTitle(context.getString(R.string.settings));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm, every option is saved; the tray is rebuilt only when the size mode
                // changed, and then the board's onStop is called. Both buttons resume play
                // afterwards.
                if (which == 2) {
                    CheckBox c = (CheckBox) (view.findViewById(R.id.cb_pieces_tray));
                    settings.setPiecesTrayEnabled(c.isChecked());

                    c = (CheckBox) (view.findViewById(R.id.cb_piece_shadow));
                    settings.setPieceShadowEnabled(c.isChecked());

                    c = (CheckBox) (view.findViewById(R.id.cb_piece_sort));
                    settings.setPieceSortEnabled(c.isChecked());

                    c = (CheckBox) (view.findViewById(R.id.cb_piece_scale));
                    settings.setPieceScaleEnabled(c.isChecked());

                    Spinner sp = (Spinner) (view.findViewById(R.id.sp_tray_size_modes));
                    int mode = sp.getSelectedItemPosition();
                    if (settings.traySizeMode != mode) {
                        settings.setTraySizeMode(mode);
                        puzzleBoard.refreshTray(mode);
                    }
                    puzzleBoard.onStop();
                }
                SoundManager.playSoundEffect(2);
                resumeGame();
            }
        };
        builder.setPositiveButton(android.R.string.yes);
        builder.setNegativeButton(android.R.string.cancel);
        builder.setButtonListener(listener);
        builder.setContentView(view);
        // Type 5 matches no DIALOG_ constant, so a later showDialog call never reuses this
        // settings dialog.
        dialog = builder.create(5);
        dialog.show();
    }

    /** 停止计时器。 */
    private void stopTimer() {
        // Removes only the pending tick; elapsedSeconds keeps its value for a later resume.
        handler.removeCallbacks(tickRunnable);
    }

    /** 开始计时器。 */
    private void startTimer() {
        stopTimer();
        handler.postDelayed(tickRunnable, 1000);
    }

    /**
     * 返回键
     */
    private void handleBackKey() {
        switch (state) {
            case STATE_PLAYING:
                pauseGame();
                break;
            case STATE_PAUSED:
                resumeGame();
                break;
            default:
                break;
        }
    }

    /**
     * Transition table: from INIT only PLAYING is accepted, from PLAYING any value is accepted,
     * SOLVED and GALLERY_RESULT accept only INIT, and PAUSED accepts PLAYING or INIT. Example:
     * set_state(STATE_SOLVED) while paused is ignored and leaves STATE_PAUSED.
     */
    private void set_state(int state) {
        switch (this.state) {
            case STATE_INIT:
                if (state == STATE_PLAYING) {
                    this.state = STATE_PLAYING;
                }
                break;
            case STATE_PLAYING:
                this.state = state;
                break;
            case STATE_GALLERY_RESULT:
            case STATE_SOLVED:
                if (state == STATE_INIT) {
                    this.state = STATE_INIT;
                }
                break;
            case STATE_PAUSED:
                if (state == STATE_PLAYING) {
                    this.state = STATE_PLAYING;
                }
                if (state == STATE_INIT) {
                    this.state = STATE_INIT;
                }
                break;
        }
    }

    /**
     * 请求返回主菜单。
     */
    private void onQuitRequested() {
        // A bottle game that is loaded but not yet solved asks for confirmation before
        // leaving, instead of saving and quitting at once.
        if (gameFlow.isBottleGame() && state != STATE_SOLVED && loadState == LOAD_OK) {
            // 显示确认对话框。
            showCancelDialog();
            return;
        }
        saveProgress();
        postSimpleMessage(80);
        postMessage(1, 0, 0);

        if (!settings.ratedGame) {
            if (state == STATE_GALLERY_RESULT) {
                showRateDialog();
                return;
            }
            if (settings.runCount % 10 == 0) {
                showRateDialog();
                return;
            }
            if (roundCount > 10) {
                showRateDialog();
                return;
            }
        }
    }

    /**
     * Runs on the looper of the thread that constructed this view, because GameHandler is created
     * there with the default Handler constructor.
     */
    private void handleGameMessage(Message msg) {
        switch (msg.what) {
            case MSG_QUIT_DIALOG:
                hideGameMenuIfShown();
                showExitDialog();
                break;
            case MSG_SHOW_LOADING:
                showLoadState(0);
                break;
            case MSG_MASTER_NAME_SUBMITTED:
                masterNameScreen.showSubmitted();
                break;
            case MSG_GALLERY_ERROR:
                masterNameScreen.showNameRetry();
                break;
            case MSG_GALLERY_MESSAGE:
                bottleScreen.showMessage((String) msg.obj);
                break;
            case MSG_DBOTTLE_FAIL:
                Toast.makeText(context, R.string.dlg_dbottle_msg_failed, Toast.LENGTH_SHORT).show();
                break;
            case MSG_RESTART_DIALOG:
                hideGameMenuIfShown();
                showRestartDialog();
                break;
            case MSG_GAME_RESTART:
                restartGame();
                break;
            case MSG_GAME_NEXT_LEVEL:
                hideContent();
                startLevel();
                break;
            case MSG_SAVE_PICTURE:
                scorePanel.setNextLevelVisible(false);
                gameFlow.saveToFavorites(puzzleBoard.getBitmap(), handler);
                break;
            case MSG_SHOW_WALLPAPER_CONFIRM:
                showWallpaperDialog();
                break;
            case MSG_BACK_PRESSED:
                handleBackKey();
                break;
            case MSG_SEARCHING_ALBUMS:
                postSimpleMessage(3);
                break;
            // loadState must become LOAD_OK before enableBoard, which checks it, so showLoadState
            // runs first; beginNewRound then starts the round on the new bitmap.
            case MSG_LOAD_COMPLETE:
                // 加载成功,准备拼图处理。
                showLoadState(LOAD_OK);
                puzzleBoard.setBitmap((Bitmap) msg.obj);
                enableBoard();
                beginNewRound();
                break;
            case MSG_LOAD_FAILED:
                showLoadState(LOAD_FAIL);
                break;
            case MSG_THUMB_VIEW:
                hideGameMenuIfShown();
                showPictureFadeIn();
                break;
            case MSG_RESET_VIEW:
                puzzleBoard.startIntroAnimation();
                resumeGame();
                break;
            case MSG_EXPORT_IMAGE:
                exportPuzzleImage();
                break;
            case MSG_EXPORT_COMPLETE:
            // This case also matches 30 (4 + 26), and the exception case below also matches 31.
            // The message object is the saved path, which is appended to the success text.
            case MSG_EXPORT_COMPLETE + 26: {
                scorePanel.setNextLevelVisible(true);
                String path = (String) msg.obj;
                String successMessage = context.getResources().getString(R.string.msg_save_pic_success) + path;
                Toast.makeText(context, successMessage, Toast.LENGTH_LONG).show();
                break;
            }
            case MSG_EXPORT_EXCEPTION:
            case MSG_EXPORT_EXCEPTION + 26: {
                scorePanel.setNextLevelVisible(true);
                String failureMessage = context.getResources().getString(R.string.msg_save_pic_failed);
                Toast.makeText(context, failureMessage, Toast.LENGTH_LONG).show();
                break;
            }
            case MSG_WALLPAPER_SUCCESS:
                scorePanel.setNextLevelVisible(true);
                Toast.makeText(context, R.string.wallpaper_success, Toast.LENGTH_SHORT).show();
                break;
            case MSG_WALLPAPER_EXCEPTION:
                scorePanel.setNextLevelVisible(true);
                Toast.makeText(context, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
                break;
            case MSG_NO_IMAGES:
                showLoadState(LOAD_NO_PICTURE);
                break;
            case MSG_RATE_GAME:
                postSimpleMessage(7);
                break;
            case MSG_NEXT_STYLE: {
                // 在 5 种背景之间循环切换
                if (++gameData.background >= 5) {
                    gameData.background = 0;
                }
                puzzleBoard.renderBackground(gameData.background);
                break;
            }
            case MSG_SHOW_SCORE:
                scoreRequested = true;
                showScorePanel(true);
                break;
            case MSG_SHOW_EDGE:
                // The board returns the new filter setting, and the menu mirrors it.
                gameMenu.setShowEdgeHighlight(puzzleBoard.toggleBorderFilter());
                resumeGame();
                break;
            case MSG_SETTINGS: {
                hideGameMenuIfShown();
                showSettingsDialog();
                break;
            }
            case MSG_SHARE: {
                shareImage();
                break;
            }
        }
    }

    /**
     * 是否有对话框、预览图片或漂流瓶界面正在显示。
     */
    private boolean isOverlayShowing() {
        // Back keys and touches that would resume play are ignored while this is true: a dialog is
        // showing, the preview is visible, or the bottle screen is in the flipper.
        boolean showing;

        if (dialog != null && dialog.isShowing()) {
            showing = true;
        } else {
            showing = (pictureImage != null && pictureImage.getVisibility() == VISIBLE);
            if (!showing) {
                showing = bottleScreen != null && contentFlipper.getCurrentView() == bottleScreen.getView();
            }
        }
        return showing;
    }

    /**
     * 隐藏主视图。
     */
    private void hideContent() {
        // Removing the children, rather than only hiding the flipper, makes getCurrentView return
        // null, which onResume relies on.
        contentFlipper.removeAllViews();
        contentFlipper.setVisibility(GONE);
    }

    private void hidePicture() {
        Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        anim.setDuration(250);
        pictureImage.setAnimation(anim);
        pictureImage.setVisibility(GONE);
    }

    /**
     * 隐藏结果界面。
     */
    private void hideResultIfShown() {
        // Only the score panel is hidden here; the name screen or the menu stays in place.
        if (scorePanel != null && isViewShown(scorePanel.getView())) {
            hideContent();
        }
    }

    /**
     * Null-safe, because it can run before any board exists or after clearPuzzle.
     */
    public void disableBoard() {
        if (puzzleBoard != null) {
            puzzleBoard.setMenuButtonVisible(false);
        }
    }

    /**
     * Clears the previous board and cancels the previous loader before taking the new flow's
     * loader, then prepares the level before the board exists. An unknown game id returns after
     * clearPuzzle with no board and no level started. loadState is reset to 0 so the menu button
     * stays hidden until the picture arrives.
     */
    public void loadGame(GameFlow gameFlow) {
        clearPuzzle();
        this.gameFlow = gameFlow;
        gameData = gameFlow.savedGame;
        if (pictureLoader != null) {
            pictureLoader.cancel();
        }
        pictureLoader = gameFlow.albumSource;
        gameData.levelCount = pictureLoader.getLevelCount();
        gameData.prepareLevel();

        // 根据游戏类型创建拼图视图
        int gameId = gameData.game;
        if (gameId == 6) {
            puzzleBoard = new com.melmetro.android.game.yopuzzle.PuzzleView.PuzzleGameView(context, handler);
        } else if (gameId == 1) {
            puzzleBoard = new com.melmetro.android.game.yopuzzle.PuzzleView.DragPuzzleView(context, handler);
        } else if (gameId == 3) {
            puzzleBoard = new com.melmetro.android.game.yopuzzle.PuzzleView.ShufflePuzzleView(context, handler);
        } else if (gameId == 4) {
            puzzleBoard = new com.melmetro.android.game.yopuzzle.PuzzleView.HighlightPuzzleView(context, handler);
        } else if (gameId == 5) {
            puzzleBoard = new ScrambledPuzzleBoard(context, handler);
        } else if (gameId == 2) {
            puzzleBoard = new com.melmetro.android.game.yopuzzle.PuzzleView.BirdPuzzleBoard(context, handler);
        } else if (gameId == 7) {
            puzzleBoard = new com.melmetro.android.game.yopuzzle.PuzzleView.IrregularShufflePuzzleView(context, handler);
        } else if (gameId == 8) {
            puzzleBoard = new com.melmetro.android.game.yopuzzle.PuzzleView.SlidePuzzleView(context, handler);
        } else {
            return;
        }
        // Command 1 marks the puzzle solved, 2 is routed through the handler as a back press, and
        // 3 clears the edge-highlight mark in the menu; other commands are ignored.
        puzzleBoard.set_message_handler(new PuzzleView.MessageHandler() {
            @Override
            public void onCommand(int command) {
                switch (command) {
                    case 1:
                        onPuzzleSolved();
                        break;
                    case 2:
                        handler.sendEmptyMessage(MSG_BACK_PRESSED);
                        SoundManager.playSoundEffect(2);
                        break;
                    case 3:
                        gameMenu.setShowEdgeHighlight(false);
                        break;
                    default:
                        break;
                }
            }
        });
        puzzleBoard.setGameContext(gameData);
        loadState = 0;
        // Index 0 places the board under the flipper, the preview and the load panel.
        addView(puzzleBoard, 0);
        requestFocus();

        levelCount = pictureLoader.getLevelCount();
        roundCount = 1;

        // 漂流瓶相册可跳过当前关卡
        if (gameData.albumInfo.sourceType == 4) {
            loadPictureView.findViewById(R.id.BtnSkipLevel).setVisibility(View.VISIBLE);
        } else {
            loadPictureView.findViewById(R.id.BtnSkipLevel).setVisibility(View.GONE);
        }
        // 处理显示状态
        gameMenu.setArrangeVisible(puzzleBoard.showHints);
        gameMenu.setShowEdgeVisible(puzzleBoard.showCounters);
        gameMenu.setJigsawSettingsVisible(puzzleBoard.lockInput);
        // 关闭边缘高亮显示
        gameMenu.setShowEdgeHighlight(false);
        startLevel();
    }

    /**
     * Returns false when no game is loaded or the game has no file path, and otherwise compares
     * the paths.
     */
    public boolean isSameGame(String path) {
        if (gameData == null) {
            return false;
        }
        if (gameData.filePath == null) {
            return false;
        }
        return gameData.filePath.equals(path);
    }

    /**
     * Three outcomes: a bottle game shows the bottle screen and fetches its message; a finished
     * album records the score, deletes the save and prepares the name screen, which appears on the
     * next touch release; otherwise the score is added, the level advances and the game is saved
     * unless its source type is 4. The timer keeps ticking, but it stops counting because the
     * state is no longer PLAYING.
     */
    public void onPuzzleSolved() {
        set_state(STATE_SOLVED);
        disableBoard();
        puzzleBoard.setAnimationPaused(true);
        if (gameFlow.isBottleGame()) {
            if (bottleScreen == null) {
                bottleScreen = new DriftBottleScreen(context, handler);
            }
            bottleScreen.show();
            this.showContentView(bottleScreen.getView());
            gameFlow.fetchErrorMessage(gameFlow.savedGame.albumInfo.albumId, handler);
        } else if (gameFlow.isAlbumFinished()) {
            // Assigned directly, because set_state refuses GALLERY_RESULT once the state is
            // SOLVED.
            state = STATE_GALLERY_RESULT;
            gameData.addScore(elapsedSeconds, puzzleBoard.get_moves());
            boolean approved = gameData.albumInfo.sourceType == 2;
            gameData.deleteCurrentSave();
            if (masterNameScreen == null) {
                masterNameScreen = new MasterNameScreen(context, handler, gameFlow);
            }
            masterNameScreen.show(approved);
        } else {
            gameData.addScore(elapsedSeconds, puzzleBoard.get_moves());
            gameData.nextLevel();
            // 漂流瓶模式仅进行数据更新
            if (gameData.albumInfo.sourceType != 4) {
                gameData.save(null);
            }
        }
    }

    /**
     * The board is paused even when nothing is saved. A nonzero result code is formatted into the
     * error toast.
     */
    public void saveProgress() {
        if (state == STATE_PLAYING) {
            stopTimer();
        }
        if (puzzleBoard != null) {
            puzzleBoard.onPause();
        }
        // 仅在游戏进行或暂停时保存进度
        boolean bottleMode = (gameData.albumInfo.sourceType == 4);
        // Progress is written only for a game that is not from the bottle slot nor of source type 4,
        // playing or paused; the board's serialized state is saved first, then a screenshot as its
        // thumbnail.
        if (puzzleBoard != null && !gameFlow.isBottleGame() && !bottleMode && (state == STATE_PLAYING || state == STATE_PAUSED)) {
            JSONObject data = puzzleBoard.serializeState();
            int ret = gameData.save(data);
            if (ret != 0) {
                String errMsg = context.getResources().getString(R.string.msg_save_puzzle_file_failed);
                errMsg = String.format(errMsg, ret);
                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
            }
            String path = gameData.getThumbnailPattern();
            try {
                // If saveScreenshot throws, ret keeps the result of gameData.save. Example: a save
                // returning 0 followed by a throwing screenshot still posts code 21 with the path.
                ret = puzzleBoard.saveScreenshot(path);
            } catch (IOException e) {
                // 截图失败时沿用上面的返回值
            }
            if (ret == 0) {
                this.postMessageObject(21, 0, 0, path);
            } else {
                String errMsg = context.getResources().getString(R.string.msg_save_puzzle_img_failed);
                errMsg = String.format(errMsg, ret);
                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Resets the level data and replays it on the same board and bitmap, without a new picture
     * load.
     */
    public void restartGame() {
        gameData.prepareLevel();
        beginNewRound();
    }

    /**
     * A paused game resumes here only when the flipper is empty and no overlay is showing, so an
     * open pause menu keeps it paused. The board's timer is resumed in every state.
     */
    public void onResume() {
        switch (state) {
            case STATE_PLAYING:
                startTimer();
                break;
            case STATE_SOLVED:
            case STATE_GALLERY_RESULT:
                disableBoard();
                break;
            case STATE_PAUSED:
                if (contentFlipper.getCurrentView() == null && !isOverlayShowing()) {
                    resumeGame();
                }
                break;
        }
        if (puzzleBoard != null) {
            puzzleBoard.resumeTimer();
        }
        requestFocus();
    }

    /**
     * 图片加载完成后显示拼图板的菜单按钮。
     */
    public void enableBoard() {
        // Without a loaded picture the menu button stays hidden, so loadGame and startLevel cannot
        // expose it early.
        if (loadState != LOAD_OK) {
            return;
        }
        if (puzzleBoard != null) {
            puzzleBoard.setMenuButtonVisible(true);
        }
    }

    /**
     * 开启新一轮游戏(初始化视图、计数器)。
     */
    public void beginNewRound() {
        // setLevel and enableBoard run only while the board is shown. The state is assigned
        // directly because set_state refuses PLAYING from SOLVED or GALLERY_RESULT, the states a
        // restart can come from. The counters reset, nameScreenPending is rearmed, and the timer
        // starts afresh.
        puzzleBoard.startNewGame();
        hideContent();
        requestFocus();
        if (puzzleBoard.isShown()) {
            puzzleBoard.setLevel(gameData.currentLevel, levelCount);
            enableBoard();
        }
        pictureImage.setVisibility(GONE);
        puzzleBoard.setAnimationPaused(false);
        elapsedSeconds = 0;
        nameScreenPending = true;
        roundCount++;
        state = STATE_PLAYING;
        startTimer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu are always consumed, even when an overlay blocks the pause toggle; other
        // keys are left to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (!isOverlayShowing()) {
                handleBackKey();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        int action = event.getAction();
        switch (state) {
            case STATE_PLAYING:
                if (puzzleBoard != null) {
                    puzzleBoard.handleTouch(event, action, touchX, touchY);
                }
                break;
            case STATE_PAUSED:
                // 仅在抬起时响应。
                if (action == MotionEvent.ACTION_UP) {
                    if (!isOverlayShowing()) {
                        resumeGame();
                    }
                }
                break;
            case STATE_SOLVED:
                if (!isOverlayShowing()) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        hideResultIfShown();
                    } else if (action == MotionEvent.ACTION_UP) {
                        showScorePanel(false);
                    }
                    int gameId = gameData.game;
                    if (gameId == 6 || gameId == 1) {
                        if (puzzleBoard != null) {
                            puzzleBoard.handleTouch(event, action, touchX, touchY);
                        }
                    }
                }
                break;
            case STATE_GALLERY_RESULT:
                if (!isOverlayShowing()) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (scoreRequested) {
                            hideResultIfShown();
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        // The first release after an album result shows the name screen once;
                        // later releases show the score panel only when the score was requested.
                        if (nameScreenPending) {
                            showResultView();
                            nameScreenPending = false;
                        } else if (scoreRequested) {
                            showScorePanel(true);
                        }
                    }
                    int gameId = gameData.game;
                    if (gameId == 6 || gameId == 1) {
                        if (puzzleBoard != null) {
                            puzzleBoard.handleTouch(event, action, touchX, touchY);
                        }
                    }
                }
                break;
        }
        return true;
    }

    public void releaseResources() {
        // remove all pending messages
        handler.removeCallbacksAndMessages(null);
        if (pictureLoader != null) {
            pictureLoader.cancel();
        }
        clearPuzzle();
    }

    public void clearPuzzle() {
        // clear last puzzle
        set_state(STATE_INIT);
        this.stopTimer();
        pictureImage.setImageBitmap(null);
        pictureImage.setVisibility(GONE);
        hideContent();
        // Nulling the field makes the null checks in disableBoard, enableBoard, saveProgress and
        // onResume skip the released board.
        if (puzzleBoard != null) {
            this.removeView(puzzleBoard);
            puzzleBoard.release();
            puzzleBoard = null;
        }
    }

    /**
     * Static nested class holding only a weak reference, so queued messages and ticks do not keep
     * the view alive; messages that arrive after the view is collected are dropped.
     */
    private static class GameHandler extends Handler {

        private final WeakReference<GameView> viewRef;

        public GameHandler(GameView view) {
            viewRef = new WeakReference<GameView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            GameView thiz = viewRef.get();
            if (thiz != null) {
                thiz.handleGameMessage(msg);
            }
        }
    }
}
