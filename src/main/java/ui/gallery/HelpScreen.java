/*
 * Runs a picture tour in an image switcher. setTourType picks a run of consecutive drawables for a
 * game type and shows the first one. Each tap on the switcher then advances one picture, and the
 * tap after the last sends message 5 to the handler. The click handler reads levelImages, so
 * setTourType must run before any tap.
 */
package ui.gallery;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.melmetro.android.game.yopuzzleBirds.R;

public class HelpScreen {

	private Context context;
	private Handler handler;
	private View view;
	
	/**
	 * Index of the picture on screen; setTourType resets it to 0 and only taps move it.
	 */
	private int imageIndex;
	private int[] levelImages;  

    /**
     * Shows the tour pictures one after another
     */
    private ImageSwitcher imageSwitcher;
    
    private ViewSwitcher.ViewFactory viewFactory = new ViewSwitcher.ViewFactory() {

		@Override
		public View makeView() {

	        ImageView i = new ImageView(context);
	        // Color 0 is fully transparent, so the switcher background shows around a picture
	        // fitted inside it.
	        i.setBackgroundColor(0);
	        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			return i;
		}
    };
	
	public HelpScreen(Context context, View view, Handler handle) {
		this.context = context;
		this.handler = handle;
		this.view = view;

		imageSwitcher = (ImageSwitcher)view.findViewById(R.id.game_help_imgswitcher);
        imageSwitcher.setFactory(viewFactory);
        imageSwitcher.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ImageSwitcher sw = (ImageSwitcher)v;
				imageIndex++;
				if (imageIndex < levelImages.length) {
					sw.setImageResource(levelImages[imageIndex]);
				} else if (imageIndex == levelImages.length) {
					// past the last picture: leave the tour
					handler.sendEmptyMessage(5);
				}
			} 
        });
	}

	public void setTourType(int tourId) {
		int firstId = 0;
		int imgNum = 0;
		levelImages = null;
		
		// each tour uses consecutive drawables starting at firstId
		switch (tourId) {
		case 1:
			firstId = R.drawable.tour_fill01;
			imgNum = 4;
			break;
		case 2:
			firstId = R.drawable.tour_shuffle01;
			imgNum = 4;
			break;
		case 3:
			firstId = R.drawable.tour_freeswap01;
			imgNum = 3;
			break;
		case 4:
			firstId = R.drawable.tour_adjswap01;
			imgNum = 4;
			break;
		case 5:
			firstId = R.drawable.tour_turn01;
			imgNum = 3;
			break;
		case 6:
			firstId = R.drawable.tour_jigsaw01;
			imgNum = 4;
			break;
		case 7:
			firstId = R.drawable.tour_scale01;
			imgNum = 3;
			break;
		case 8:
			firstId = R.drawable.tour_rubik01;
			imgNum = 3;
			break;
		}
		// An unknown tourId leaves imgNum at 0 and gives an empty array. The switcher then keeps
		// its old picture and imageIndex is not reset.
		levelImages = new int[imgNum];
		for (int i = 0; i < imgNum; ++i) {
			levelImages[i] = firstId + i;
		}
		if (levelImages.length > 0) {
			imageSwitcher.setImageResource(levelImages[0]);
			imageIndex = 0;
		}
	}
}
