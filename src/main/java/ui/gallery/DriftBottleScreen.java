/*
 * Builds a message panel from a layout that is inflated once and reused on later calls. show()
 * resets its flipper to the first child and wires the main-menu button. showMessage() fills the
 * text view, rendering HTML only when a matching tag pair is found, and then flips to the second
 * child. showMessage() reads the view, so show() must run first.
 */
package ui.gallery;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzleBirds.R;

import app.data.SoundManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriftBottleScreen {

	private Context context;
	private Handler handler;
	private View view;
	/**
	 * Matches a lowercase opening tag followed by its own closing tag, such as <b>hi</b>. Text
	 * like "a < b", an unclosed <br> or uppercase <B>x</B> does not match. Since . does not cross
	 * line breaks, the pair must sit on one line.
	 */
	private final Pattern htmlTagPattern = Pattern.compile("<([a-z][a-z0-9]*)\\b[^>]*>.*?</\\1>");
	
	public DriftBottleScreen(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	switch(v.getId()) {
        	case R.id.BtnMainMenu:
        		handler.sendEmptyMessage(-1);
        		break;
        	}
            // The sound plays on every click, after any message has been sent.
            SoundManager.playSoundEffect(2);
        }
    };

	public View getView() {
		return view;
	}

	public void show() {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.drift_bottle, null, false);
        }
        
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setClickable(true);
        
        ViewFlipper vf;
        vf = (ViewFlipper)view.findViewById(R.id.MasterFlipper);
        vf.setDisplayedChild(0);
        
    	Button btn = (Button)view.findViewById(R.id.BtnMainMenu);
    	btn.setOnClickListener(clickListener);

	}
	
	public void showMessage(String msg) {
        TextView text = (TextView)view.findViewById(R.id.TextBottleMsg);
        boolean hasTags = false;
        
		Matcher matcher = htmlTagPattern.matcher(msg);
		if (matcher.find()) {
			hasTags = true;
		}
		
		if (hasTags) {
	        text.setText(Html.fromHtml(msg));
	        // Link movement lets anchors in the rendered HTML respond to taps.
	        text.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			text.setText(msg);
		}
        
        ViewFlipper vf = (ViewFlipper)view.findViewById(R.id.MasterFlipper);
        vf.setDisplayedChild(1);
	}
	
}
