/*
 * Builds and shows a confirmation dialog from the confirm_dialog layout. DialogBuilder collects a
 * title, a message or content view, button texts and flags. build shows only the buttons that have
 * text and tags each one with an index: 1 close, 2 positive, 3 negative, 4 more games. Any click
 * passes that index to the dialog's listener and then dismisses the dialog. The Back key reports
 * index 1, the same as the close button. The type passed to build is kept so callers can tell
 * dialogs apart through getType.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzleBirds.R;

public class Dialogs extends Dialog {
	
	/**
	 * Copied from the build argument; the dialog does not use it itself.
	 */
	private int type;
    private OnClickListener listener;
	
	public int getType() {
		return type;
	}
    
    public void setButtonListener(OnClickListener listener) {
        this.listener = listener;
    }	
	
	public Dialogs(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * Consumes every key event by returning true. Only Back acts: it notifies the listener with
	 * index 1 and dismisses, whatever setCancelable was given.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (listener != null)
                listener.onClick(this, 1);
			
			this.dismiss();
		}
		
		return true;
	}
	
    public static class DialogBuilder {
        private Context context;
        private String  title;
        private String  message;
        private boolean cancelable = false;
        private OnClickListener listener;
        private String  positiveText;
        private String  negativeText;
        private View    contentView;
        private Button  moreGamesButton = null;
        private boolean showClose = false;
        
        public DialogBuilder(Context context) {
            this.context = context;
        }
  
        /**
         * Same as build without the more-games button.
         */
        public Dialogs create(int type) {
            return build(type, false);
        }
        
        public Dialogs build(final int type, boolean showMoreGames) {
        	final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.confirm_dialog, null);
            final Dialogs dialog = new Dialogs(context, R.style.CustomDialog);
            
            dialog.type = type;
 
            dialog.addContentView(view, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
 
            ((TextView) view.findViewById(R.id.tv_title)).setText(title);
                       
            // The listener is read from the dialog at click time, so the setButtonListener call at
            // the end of build still takes effect. The tag must be an Integer, which holds for
            // every view this listener is attached to.
            View.OnClickListener clickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    int index = (Integer) v.getTag();
                    if (dialog.listener != null)  
                        dialog.listener.onClick(dialog, index);
                    
                    dialog.dismiss();
                }};
                
            ImageButton closeButton = (ImageButton)view.findViewById(R.id.btn_close);
            if (null != closeButton) {
            	// Without showClose the close button is hidden and gets no tag or listener.
            	if (showClose) {
            		closeButton.setTag(1);
            		closeButton.setOnClickListener(clickListener);
            		closeButton.setVisibility(View.VISIBLE);
            	}
                else
                	closeButton.setVisibility(View.GONE);
            }
            
            Button positiveButton = ((Button) view.findViewById(R.id.positiveButton));
            // A null text hides the button. The positive and negative buttons are assumed present
            // in the layout, unlike the close button.
            if (null != positiveText) {
                positiveButton.setText(positiveText);
                positiveButton.setTag(2);
                positiveButton.setOnClickListener(clickListener);                    
            } else {
                positiveButton.setVisibility(View.GONE);
            }
                
            Button negativeButton = ((Button) view.findViewById(R.id.negativeButton));
            if (null != negativeText) {
                negativeButton.setText(negativeText);
                negativeButton.setTag(3);
                negativeButton.setOnClickListener(clickListener);
            } else {
            	negativeButton.setVisibility(View.GONE);
			}
            
            moreGamesButton = ((Button) view.findViewById(R.id.moreGamesButton));
            moreGamesButton.setTag(4);
            moreGamesButton.setOnClickListener(clickListener);
            moreGamesButton.setVisibility(showMoreGames ? View.VISIBLE : View.GONE);
 
            // The message takes precedence. When both are set, the content view is ignored and the
            // layout's default content stays.
            if (null != message) {
                ((TextView) view.findViewById(R.id.confirm_dlg_message)).setText(message);
            } else if (null != contentView) {
                ((LinearLayout) view.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) view.findViewById(R.id.content)).addView(contentView);
            }
 
            // setContentView replaces the content added by addContentView above with the same
            // inflated view.
            dialog.setContentView(view);
            dialog.setCancelable(cancelable);
            dialog.setButtonListener(listener);
            
            return dialog;
        }
  
        /**
         * Unlike the other setters, this and setShowClose return nothing, so they cannot be
         * chained.
         */
        public void setButtonListener(OnClickListener listener) {
            this.listener = listener;
        }
  
        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
  
        public DialogBuilder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }
  
        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }
        
        public DialogBuilder setNegativeButton(int id) {
            this.negativeText = (String) context.getText(id);
            return this;
        }
        
        public DialogBuilder setNegativeButton(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }
        
        public DialogBuilder setPositiveButton(int id) {
            this.positiveText = (String) context.getText(id);
            return this;
        }
        
        public DialogBuilder setPositiveButton(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }
        
        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }
        
        public void setShowClose (boolean showClose) {
        	this.showClose = showClose;
        }
    }	
}
