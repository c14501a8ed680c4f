/*
 * Drives the panel shown after all levels are done, where a player gives a name for score
 * submission. show inflates the layout once and binds the close, rate and more-games buttons. When
 * validCode is true, it either submits a saved name at once or prefills the name input. The
 * flipper moves to child 1 whenever a name is submitted. showSubmitted moves it to child 2 and
 * showNameRetry to child 3; both need the view built by show.
 */
package ui.gallery;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzleBirds.R;

import app.data.SaveCipher;
import app.data.SoundManager;
import com.melmetro.android.game.yopuzzle.GameFlow;

public class MasterNameScreen {

	private Context context;
	private Handler handler;
	private View view;
	private GameFlow game = null;
	
	public MasterNameScreen(Context context, Handler handler, GameFlow game) {
		this.context = context;
		this.game = game;
		this.handler = handler;
	}
	
    // message codes are handled by the game's main handler
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	switch(v.getId()) {
        	case R.id.BtnClose:
        		handler.sendEmptyMessage(27);
        		break;
        	case R.id.BtnRateGame:
        		handler.sendEmptyMessage(25);
        		break;
        	case R.id.BtnMoreGame:
        		handler.sendEmptyMessage(20);
        		break;
        	case R.id.BtnSubmit:
        		EditText input = (EditText)view.findViewById(R.id.EnterMasterName);
        		String name = input.getText().toString();
        		if (name != null) {
        			name = name.trim();
        		}
        		
        		// Names are trimmed first. A blank name and a name outside 3 to 30 characters get
        		// different toasts. Example: "  ab " trims to "ab", length 2, and is rejected as
        		// invalid.
        		if (name == null || name.length() == 0) {
        			Toast.makeText(context, R.string.text_no_name, Toast.LENGTH_SHORT).show();
        		} else if (name.length() < 3 || name.length() > 30) {
        			Toast.makeText(context, R.string.text_invalid_name, Toast.LENGTH_SHORT).show();
        		} else {
        			ViewFlipper vf = (ViewFlipper)view.findViewById(R.id.MasterFlipper);
        			vf.setDisplayedChild(1);
        			// Hiding the submit button stops a second tap from submitting again;
        			// showNameRetry makes it visible again.
        			v.setVisibility(View.GONE);
        			game.submitScore(name, handler);
        		}
        		break;
        	}
            SoundManager.playSoundEffect(2);
        }
    };
    
	public View getView() {
		return view;
	}

	public void show(boolean validCode) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.level_all_done, null, false);
		}
        
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setClickable(true);
        
		Button btn = (Button)view.findViewById(R.id.BtnClose);
		if (btn != null) {
			btn.setOnClickListener(clickListener);
		}
		
        btn = (Button) view.findViewById(R.id.BtnRateGame);
        if (btn != null) {
        	btn.setOnClickListener(clickListener);
        }
        
    	btn = (Button)view.findViewById(R.id.BtnMoreGame);
    	if (btn != null) {
    		btn.setOnClickListener(clickListener);
    	}
		
        // When validCode is false, the submit button and the flipper are left as the layout or an
        // earlier show call set them.
        if (validCode) {
            btn = (Button) view.findViewById(R.id.BtnSubmit);
            if (btn != null) {
            	btn.setVisibility(View.VISIBLE);
            	btn.setOnClickListener(clickListener);
            }
            ViewFlipper vf = (ViewFlipper)view.findViewById(R.id.MasterFlipper);
            vf.setVisibility(View.VISIBLE);
        	vf.setDisplayedChild(0);
            EditText input = (EditText)view.findViewById(R.id.EnterMasterName);
            String savedName = SaveCipher.getMasterName();
            // A stored name skips entry: the flipper jumps to child 1 and the score is submitted
            // without the submit button being tapped.
            if (savedName != null) {
            	vf.setDisplayedChild(1);
            	game.submitScore(savedName, handler);
            } else {
            	// Without a stored name, the input is prefilled from game.settings.masterName for
            	// the player to confirm or edit.
            	input.setText(game.settings.masterName);
            }
        }
        
	}
	
	/**
	 * Flipper child 3 shows the retry state and the submit button comes back; call only after
	 * show has built the view.
	 */
	public void showNameRetry() {
        ViewFlipper vf = (ViewFlipper)view.findViewById(R.id.MasterFlipper);
        vf.setDisplayedChild(3);
        Button btn = (Button) view.findViewById(R.id.BtnSubmit);
        btn.setVisibility(View.VISIBLE);
	}
	
	public void showSubmitted() {
        ViewFlipper vf = (ViewFlipper)view.findViewById(R.id.MasterFlipper);
        // Needs the view that show builds.
        vf.setDisplayedChild(2);		
	}
}
