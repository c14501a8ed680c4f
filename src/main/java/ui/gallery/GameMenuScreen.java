/*
 * Wires the game selection menu: a gallery of game types with prev and next buttons and a title,
 * plus radio buttons that choose a mode. The constructor binds the buttons, builds one text view
 * factory for both switchers, then sets up the gallery and then the mode selector. The gallery
 * position maps through levelIds to a game type id. Start play packs that id and the mode into a
 * CustomSettings sent as message 0. The custom game and tour buttons pass the same id through
 * YoPuzzle.sendMessage.
 */
package ui.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melmetro.android.game.yopuzzle.YoPuzzle;
import com.melmetro.android.game.yopuzzleBirds.R;

import app.data.CustomSettings;
import app.data.GalleryAdapter;
import app.data.SoundManager;

public class GameMenuScreen
{
	private final Handler handler;
	
	// game type ids in gallery order
	public static final int levelIds[] =
		{ 6, 1, 2, 3, 4, 5, 7, 8 };

	/**
	 * Current mode index, 0 to 2, changed only through setMode; it becomes the theme of the
	 * settings sent on start.
	 */
	private int mode;
	private Button startPlayButton;
	private Button customGameButton;
	private Button prevButton;
	private Button nextButton;
	
	private TextSwitcher titleSwitcher;
	
	private Gallery gallery;
	private String typeNames[] = null;
	private String modeNames[] = null;
	
	private TextSwitcher modeTitle = null;
	
	/**
	 * One factory feeds both the title switcher and the mode switcher, each of which asks it for
	 * its TextView children.
	 */
	private ViewSwitcher.ViewFactory viewFactory;
	
	public GameMenuScreen(Context context, View view, Handler handler) {
		this.handler = handler;
		
        ImageButton imageBtn = (ImageButton)view.findViewById(R.id.BtnTour);
        imageBtn.setOnClickListener(clickListener);
        
        Button btn = (Button)view.findViewById(R.id.BtnGameBack);
        // Of all the buttons, only BtnGameBack is checked for absence before binding.
        if (btn != null) {
        	btn.setOnClickListener(clickListener);
        }
        
        btn = (Button)view.findViewById(R.id.BtnStartPlay);
        btn.setOnClickListener(clickListener);
        startPlayButton = btn;

        btn = (Button)view.findViewById(R.id.BtnCustomGame);
        btn.setOnClickListener(clickListener);
        customGameButton = btn;

        btn = (Button)view.findViewById(R.id.BtnGamePrev);
        btn.setOnClickListener(clickListener);
        prevButton = btn;

        btn = (Button)view.findViewById(R.id.BtnGameNext);
        btn.setOnClickListener(clickListener);
        nextButton = btn;
        
        viewFactory = new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(context);
                textView.setTextAppearance(context, R.style.TitleText);
                textView.setGravity(Gravity.CENTER);
                return textView;
            }
        };
        
        // setupModeSelector ends in setMode, which uses the buttons bound above and the
        // viewFactory, so these must exist before this point.
        setupGallery(context, view);
        setupModeSelector(context, view);
	}
	
	private int getMode() {
		return mode;
	}

    private int getLevelId() {
        // Turns the gallery position into a game type id; position 0 gives type 6 and position 1
        // gives type 1.
        return levelIds[gallery.getSelectedItemPosition()];
    }
    
	private void setupModeSelector(Context context, View view) {
    	// radioIds and modeId are parallel arrays: the radio at index i selects mode modeId[i].
    	int[] radioIds = new int[] { R.id.RbChallengeMode, R.id.RbKidMode, R.id.RbCustomMode };
    	int[] modeId =   new int[] { 0, 1, 2 };
    	
		final Resources res = context.getResources();
		
        modeNames = res.getStringArray(R.array.game_mode);
        
    	modeTitle = (TextSwitcher) view.findViewById(R.id.mode_title);
        modeTitle.setFactory(viewFactory);
        // Checks the challenge radio so it matches setMode(0) on the next line.
        bindRadioButtons(view, radioIds, modeId, 0);
        setMode(0);
	}
	
	private void bindRadioButtons(View view, int[] radioIds, int[] modeId, int defId) {
		// Arrays of different lengths bind nothing, leaving every radio without a listener.
		if (radioIds.length != modeId.length) {
			return;
		}
    	for (int i = 0; i < modeId.length; ++i) {
    		RadioButton rb = (RadioButton)view.findViewById(radioIds[i]);
    		rb.setOnClickListener(clickListener);
    		if (modeId[i] == defId) {
    			rb.setChecked(true);
    		}
    	}
	}

	private void setupGallery(Context context, View view) {

		final Resources res = context.getResources();

		typeNames = res.getStringArray(R.array.game_type);
		
        titleSwitcher = (TextSwitcher) view.findViewById(R.id.game_title);
        titleSwitcher.setFactory(viewFactory);

        gallery = (Gallery) view.findViewById(R.id.game_gallery);
        
        GalleryAdapter adapter = new GalleryAdapter(context);
        
        // the game type icons are consecutive drawable resources
        for (int i = 0; i < levelIds.length; ++i) {
        	// Item i gets the drawable i steps after type_jigsaw, so the icon order must follow
        	// the levelIds order.
        	adapter.addItem(R.drawable.type_jigsaw + i);
        }
        adapter.setItemSize(100, 100);
        
        gallery.setAdapter(adapter);
        gallery.setClickable(true);
        gallery.setFocusable(true);
        gallery.setFocusableInTouchMode(true);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                int levelId = levelIds[position];
                // typeNames is indexed by type id minus one, so type 6 at position 0 shows
                // typeNames[5].
                titleSwitcher.setText(typeNames[levelId - 1]);
                // An end disables its own button and enables the other; with positions 0 to 7,
                // position 7 disables next.
                if (position < 1) {
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(true);
                } else if (position > levelIds.length - 2) {
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(false);
                } else {
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SoundManager.playSoundEffect(2);
            }
         });
	}
	
    private int scrollGallery(Gallery galleryObj, boolean forward) {
        int key = forward ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        // Moves the selection by feeding the gallery a D-pad key press, as a hardware key would.
        // The position it returns is ignored by both callers.
        galleryObj.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, 0));
        return galleryObj.getSelectedItemPosition();
    }
    
	private void setMode(int mode) {
		// Values of 3 or more are ignored, leaving the mode and the buttons unchanged.
		if (mode >= 3) {
			return;
		}

		this.mode = mode;
		modeTitle.setText(modeNames[mode]);
		
		// Custom mode swaps the start button for the custom game button, so exactly one of the two
		// is shown.
		if (mode == 2) {
			startPlayButton.setVisibility(View.GONE);
			customGameButton.setVisibility(View.VISIBLE);
		} else {
			startPlayButton.setVisibility(View.VISIBLE);
			customGameButton.setVisibility(View.GONE);
		}
	}
	
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Unlike the other screens, the sound plays before the action, on every click
            // including the radios.
            SoundManager.playSoundEffect(2);
        	switch(view.getId()) {
        	case R.id.BtnGamePrev:
        		scrollGallery(gallery, false);
        		break;
        	case R.id.BtnGameNext:
        		scrollGallery(gallery, true);
        		break;
        	case R.id.BtnStartPlay:
        		// Example: with the gallery at position 2 in kid mode, the message sent is what 0
        		// with variant 2 and theme 1.
        		CustomSettings settings = new CustomSettings();
        		settings.variant = getLevelId();
        		settings.theme = getMode();
        		Message msg = new Message();
        		msg.what = 0;
        		msg.obj = settings;
        		handler.sendMessage(msg);
        		break;
        	case R.id.BtnCustomGame:
        		// The custom game and tour actions both pass the selected type id and differ only
        		// in the argument 3 or 8.
        		YoPuzzle.sendMessage(handler, 1, 3, getLevelId());
        		break;
        	case R.id.BtnTour:
        		YoPuzzle.sendMessage(handler, 1, 8, getLevelId());
        		break;
        	case R.id.BtnGameBack:
        		handler.sendEmptyMessage(5);
        		break;
        	case R.id.RbChallengeMode:
        		setMode(0);
        		break;
        	case R.id.RbKidMode:
        		setMode(1);
        		break;
        	case R.id.RbCustomMode:
        		setMode(2);
        		break;
        	default:
        		break;
        	}
        }
    };
	
}
