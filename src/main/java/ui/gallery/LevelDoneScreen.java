/*
 * Builds the level-complete panel once from a layout and refreshes it on each show call. Each
 * action button is bound to one listener that sends a fixed message code to the handler. Buttons
 * are shown or hidden by game type and by GameSettings flags. In portrait, visible buttons get
 * alternating margins, and the score and action totals are written. The favoriteAllowed flag from
 * show decides whether setNextLevelVisible may later bring the next-level button back.
 */
package ui.gallery;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzleBirds.R;

import app.data.GameSettings;
import app.device.DisplayInfo;
import app.data.SoundManager;

public class LevelDoneScreen {

	private final Context context;
	private final Handler handler;
	private final GameSettings settings;
	private View view;
	/**
	 * Set on each show call; while it is true, setNextLevelVisible can hide the next-level button
	 * but never show it.
	 */
	private boolean favoriteAllowed = false;
	
	public LevelDoneScreen(Context context, Handler handler, GameSettings settings) {
		this.context = context;
		this.handler = handler;
		this.settings = settings;
	}

	public View getView() {
		return view;
	}

	// message codes are handled by the game's main handler
	private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	switch(v.getId()) {
        	case R.id.BtnSavePuzzlePic:
        		handler.sendEmptyMessage(23);
        		break;
        	case R.id.BtnNextLevel:
        		handler.sendEmptyMessage(16);
        		break;
        	case R.id.BtnMainMenu:
        		handler.sendEmptyMessage(-1);
        		break;
        	case R.id.BtnSetWallpaper:
        		handler.sendEmptyMessage(18);
        		break;
        	case R.id.BtnAddToFavorites:
        		handler.sendEmptyMessage(17);
        		break;
        	case R.id.BtnSharePuzzlePic:
        		handler.sendEmptyMessage(32);
        		break;
        	default:
        		break;
        	}
            // Plays on every click, including ids not handled in the switch.
            SoundManager.playSoundEffect(2);
        }
    };

	public void show(int levelId, boolean favoriteAllowed, int score, int actions) {
		this.favoriteAllowed = favoriteAllowed;
		
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.level_done, null, false);
		}
        
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setClickable(true);
        
        Button btn = (Button)view.findViewById(R.id.BtnAddToFavorites);
        if (btn != null) {
            // Listeners are rebound on every show call; setting the same listener again just
            // replaces it.
            btn.setOnClickListener(clickListener);
        }

        btn = (Button)view.findViewById(R.id.BtnSavePuzzlePic);
        if (btn != null) {
            btn.setOnClickListener(clickListener);
        }

        btn = (Button)view.findViewById(R.id.BtnSetWallpaper);
        if (btn != null) {
            btn.setOnClickListener(clickListener);
        }

        btn = (Button)view.findViewById(R.id.BtnNextLevel);
        if (btn != null) {
            btn.setOnClickListener(clickListener);
        }

        btn = (Button)view.findViewById(R.id.BtnSharePuzzlePic);
        if (btn != null) {
            btn.setOnClickListener(clickListener);
        }
        
        btn = (Button)view.findViewById(R.id.BtnMainMenu);
        if (btn != null) {
            btn.setOnClickListener(clickListener);
        }
        // saving and sharing the picture only for game types 6 and 1
        if ((levelId == 6) 
        	|| (levelId == 1)) {	
        	// For these two types, saving follows savePuzzlePicEnabled, while sharing is shown
        	// whatever the settings say.
        	view.findViewById(R.id.BtnSavePuzzlePic).setVisibility(settings.savePuzzlePicEnabled?View.VISIBLE:View.GONE);
        	view.findViewById(R.id.BtnSharePuzzlePic).setVisibility(View.VISIBLE);
        } else {
        	view.findViewById(R.id.BtnSavePuzzlePic).setVisibility(View.GONE);
        	view.findViewById(R.id.BtnSharePuzzlePic).setVisibility(View.GONE);
        }
        // These two buttons depend only on the settings, never on the game type.
        view.findViewById(R.id.BtnAddToFavorites).setVisibility(settings.addToFavoritesEnabled?View.VISIBLE:View.GONE);
        view.findViewById(R.id.BtnSetWallpaper).setVisibility(settings.setWallpaperEnabled?View.VISIBLE:View.GONE);
        
        if (DisplayInfo.isPortrait()) {
            LinearLayout layout = (LinearLayout)view.findViewById(R.id.LinearLayout01);
            if (layout != null) {
				float density = context.getResources().getDisplayMetrics().density;
            	// Margins are given in dp and scaled to pixels: at density 2.0 the outer margin is
            	// 96 px and the inner margin 32 px.
            	int outerMargin = (int) (48 * density);
                int innerMargin = (int) (16 * density);
                int nvisible = 0;
                for (int i = 0, j = layout.getChildCount(); i < j; ++i) {
                	View v = layout.getChildAt(i);
                    // The next-level button keeps its layout margins. Hidden children and children
                    // that are not buttons are skipped too, so nvisible counts only the buttons on
                    // screen.
                    if (v.getId() == R.id.BtnNextLevel) {
                    	continue;
                    }
                    if (!(v instanceof Button) || v.getVisibility() != View.VISIBLE) {
                    	continue;
                    }
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                	// Even counts get a wide left margin and a narrow right one, odd counts the
                	// reverse, so successive visible buttons alternate which side carries the wide
                	// margin.
                	if (nvisible % 2 == 0) {
                		p.setMargins(outerMargin, p.topMargin, innerMargin, p.bottomMargin);
                	} else {
                		p.setMargins(innerMargin, p.topMargin, outerMargin, p.bottomMargin);
                	}
                	// requestLayout makes the changed margins take effect.
                	v.requestLayout();
                	++nvisible;
                }
            }
        }
		
        TextView scoreText = (TextView)view.findViewById(R.id.TextDoneMsg);
        StringBuilder buffer = new StringBuilder();
        // Example: a score of 120 and 45 actions gives the score label followed by 120, a line
        // break, then the total label followed by 45.
        buffer.append(context.getString(R.string.text_score)).append(score).append('\n');
        buffer.append(context.getString(R.string.text_total)).append(actions);
        scoreText.setText(buffer.toString());

		// With favorites allowed the next-level button is hidden; otherwise it is shown.
		setNextLevelVisible(!favoriteAllowed);
	}

	public void setNextLevelVisible(boolean visible) {
		// Only showing is blocked while favorites are allowed; hiding always goes through.
		if (favoriteAllowed && visible) {
			return;
		}
        // Reads view, so show must have built it first.
        Button btn = (Button)view.findViewById(R.id.BtnNextLevel);
        btn.setVisibility(visible?View.VISIBLE:View.GONE);
	}

}
