/*
 * Drives a custom-game setup screen where buttons step through piece count, piece shape and
 * rotation. Each change updates a label inside a ViewFlipper and reconfigures a PuzzleView
 * preview. Play packs the current choices into a CustomSettings and sends it to the handler as
 * message 0, and Back sends empty message 5. setVariant resets the choices and hides option rows
 * for the chosen variant. The constructor must bind the views before setVariant runs, because
 * setVariant uses the layouts, the flippers and the preview.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzleBirds.R;

import app.data.CustomSettings;
import app.data.GameConfig;
import app.data.SoundManager;
import ui.gallery.PuzzleView;

public class ChoiceGameView {
	private View rootView;
	private int rows = 3;
	private int cols = 3;
	/**
	 * -1 means a random shape, and the label then shows the random-shape text; changeShape keeps
	 * the value within -1..40.
	 */
	private int shape = -1;
	private int distortion = 0;
	private int style = 2;
	private int rotation = 0;
	/**
	 * maxSize and minSize are only set in setVariant and bound rows and cols in changePieces.
	 */
	private int maxSize;
	private int minSize;
	private int variant = -1;
	
	private ViewFlipper rotationFlipper;
	private ViewFlipper piecesFlipper;
	private ViewFlipper shapeFlipper;
	private ViewFlipper optionFlipper;
	private LinearLayout shapeLayout;
	private LinearLayout rotationLayout;
	private Context context;
	private Handler handler;
	private PuzzleView puzzleView;
	
    private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The sound plays on every click, including ids that fall through to default.
			SoundManager.playSoundEffect(2);
			
			switch (v.getId()) {
			case R.id.BtnPlayCustom:
				CustomSettings settings = new CustomSettings();
				settings.shape = shape;
				settings.rotation = rotation;
				settings.style = style;
				settings.rows = rows;
				settings.cols = cols;
				
				// The theme is fixed at 2 and is not one of the screen's choices.
				settings.theme = 2;
				settings.variant = variant;
				settings.distortion = distortion;
				
				Message msg = new Message();
				msg.what = 0;
				msg.obj  = settings;
				handler.sendMessage(msg);
				break;
			case R.id.BtnPiecesNext:
				changePieces(1);
				
				break;
			case R.id.BtnPiecesPrev:
				changePieces(-1);
				break;
			case R.id.BtnShapeNext:
				changeShape(1);
				break;
			case R.id.BtnShapePrev:
				changeShape(-1);
				break;
			case R.id.BtnRotationNext:
				// rotation is the index of the displayed rotation child, so rotation values follow
				// the order of the flipper's children.
				rotation = cycleFlipper(rotationFlipper, true);
				break;
			case R.id.BtnRotationPrev:
				rotation = cycleFlipper(rotationFlipper, false);
				break;
			case R.id.BtnCustomBack:
				handler.sendEmptyMessage(5);
				break;
			default:
				break;
			}
		}
    };
    
    /**
     * The shape wraps at both ends: 40 + 1 = 41 becomes -1 (random), and -1 - 1 = -2 becomes 40.
     * The preview is rebuilt after each step.
     */
    private void changeShape(int diff) {
    	shape += diff;
		if (shape < -1)
    		shape = 40;
		
		if (shape > 40)
			shape = -1;
		
    	updateShapeLabel();
    	puzzleView.configure(rows, cols, shape, distortion);
    }
    
    /**
     * Rows and cols move together, so a square grid stays square, and the count wraps rather than
     * clamps. With min 3 and max 6, 6 + 1 = 7 goes to 3 and 3 - 1 = 2 goes to 6. A diff of 0 only
     * pulls an out-of-range size back after setVariant changes the limits.
     */
    private void changePieces(int diff) {
    	rows += diff;
		cols += diff;
		if (rows < minSize || cols < minSize)
			cols = rows = maxSize;
		else if (rows > maxSize || cols > maxSize) 
			cols = rows = minSize;
		
    	updatePiecesLabel();
    	puzzleView.configure(rows, cols, shape, distortion);
    }
    
	ChoiceGameView(Context context, View root, Handler handler, int variant) {
		this.context = context;
		this.handler = handler;
		bindViews(root);
		setVariant(variant);
	}
	
    private void bindViews(View root) {
		rootView = root;

		// Only the Back button is null-checked, so the layout may omit it; the other buttons and
		// views are assumed present.
		Button button = ((Button) rootView.findViewById(R.id.BtnCustomBack));
    	if (null != button) {
    		button.setOnClickListener(clickListener);
    	}
    	
	    button = ((Button) rootView.findViewById(R.id.BtnPlayCustom));
	    button.setOnClickListener(clickListener);
	    
	    button = ((Button) rootView.findViewById(R.id.BtnPiecesNext));
	    button.setOnClickListener(clickListener);
	    
	    button = ((Button) rootView.findViewById(R.id.BtnPiecesPrev));
	    button.setOnClickListener(clickListener);
	    
	    button = ((Button) rootView.findViewById(R.id.BtnShapeNext));
	    button.setOnClickListener(clickListener);
	    
	    button = ((Button) rootView.findViewById(R.id.BtnShapePrev));
	    button.setOnClickListener(clickListener);
	    
	    button = ((Button) rootView.findViewById(R.id.BtnRotationNext));
	    button.setOnClickListener(clickListener);
	    
	    button = ((Button) rootView.findViewById(R.id.BtnRotationPrev));
	    button.setOnClickListener(clickListener);
	    
	    rotationFlipper = ((ViewFlipper) rootView.findViewById(R.id.VfRotation));
	    piecesFlipper   = ((ViewFlipper) rootView.findViewById(R.id.vf_pieces));
	    shapeFlipper    = ((ViewFlipper) rootView.findViewById(R.id.vf_shapes));
	    shapeLayout = (LinearLayout) rootView.findViewById(R.id.LayoutShape);
	    rotationLayout = (LinearLayout) rootView.findViewById(R.id.LayoutRotation);
	    
	    FrameLayout puzzleContainer = (FrameLayout) rootView.findViewById(R.id.puzzle_container);
	    // The preview is created in code and added to puzzle_container with wrap_content size,
	    // using the default 3x3 grid until setVariant reconfigures it.
	    puzzleView = new PuzzleView(context);
	    puzzleView.configure(rows, cols, shape, distortion);
	    puzzleContainer.addView(puzzleView, new FrameLayout.LayoutParams  (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
        
    private void updatePiecesLabel() {
    	// For example, 4 by 4 gives "4 x 4 (16)". Child 0 is used for square grids and child 1
    	// otherwise.
    	final String piecesStr = String.format("%d x %d (%d)", rows, cols, rows * cols);
    	int child = (rows == cols) ? 0 : 1; 	
    	((TextView) piecesFlipper.getChildAt(child)).setText(piecesStr);
    	piecesFlipper.setDisplayedChild(child);
    }
    
    private void updateShapeLabel() {
    	String shapeStr;
		// Consecutive shapes alternate between children 0 and 1. In Java -1 % 2 is -1, which is
		// not a valid child, so the random case sets child 1 explicitly.
		int child = shape % 2;
		if (shape == -1) {
			child = 1;
			shapeStr = context.getString(R.string.text_random_shape);
		} else
			shapeStr = String.valueOf(shape);
		
    	((TextView) shapeFlipper.getChildAt(child)).setText(shapeStr);
    	shapeFlipper.setDisplayedChild(child);
    }
    
    /**
     * Stops any automatic flipping, steps one child with wraparound, and returns the new index.
     * With 4 children, next from child 3 shows child 0.
     */
    private int cycleFlipper (ViewFlipper flipper, boolean next) {
    	flipper.stopFlipping();
    	int child = flipper.getDisplayedChild();
    	int count = flipper.getChildCount();
    	
    	if (next) {
 			if (child + 1 >= count)
				flipper.setDisplayedChild(0);
			else
				flipper.showNext();
    	}
    	else {
			// Going back from child 0 wraps to the last child.
			if (child - 1 < 0)
				flipper.setDisplayedChild(count - 1);
			else
				flipper.showPrevious();
    	}
 			
		return flipper.getDisplayedChild();
    }
    
    public void setVariant(int id) {
    	// Same variant keeps current choices; variant starts at -1, so construction always runs
    	// the setup below.
    	if (id == variant)
    		return;
    	
    	// Every variant change resets rotation to the first child, style to 2 and the size limits
    	// before the per-variant switch. The default case keeps the previous shape and distortion.
    	variant = id;
    	shapeLayout.setVisibility(View.VISIBLE);
    	rotationLayout.setVisibility(View.VISIBLE);
    	rotationFlipper.setDisplayedChild(0);
    	
    	if (null != optionFlipper)
    		optionFlipper.setDisplayedChild(0);
    	
    	rotation = 0;
    	
    	style = 2;
    	maxSize = GameConfig.maxTrayPieces;
    	minSize = GameConfig.defaultRows;
    	
    	switch (id) {
    	// Variants 1 and 6 turn distortion on and allow up to GameConfig.maxPieces instead of the
    	// tray limit.
    	case 1:
    	case 6:
    		distortion = 1;
    		maxSize = GameConfig.maxPieces;
    		break;
    		
    	case 5:
    		shape = 0;
    		distortion = 0;
    		rotationLayout.setVisibility(View.GONE);
    		break;
    		
    	case 2:
    	case 3:
    	case 4:
    	case 7:
    	case 8:
    		shape = 0;
    		distortion = 0;
    		shapeLayout.setVisibility(View.GONE);
    		rotationLayout.setVisibility(View.GONE);
    		break;

    	default:
        	break;
    	}
    	    	
    	updateShapeLabel();
        updatePiecesLabel();
	    // Clamps rows and cols into the new min/max range and refreshes the label again.
	    changePieces(0);   	
    	
	    puzzleView.configure(rows, cols, shape, distortion);
    }
}
