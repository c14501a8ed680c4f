/*
 * Shows an in-game menu built from the game_menu layout and turns button taps into messages for
 * the Handler given at construction. createView inflates the layout once, then attaches one shared
 * listener to each button the layout contains. That listener sends an empty message whose id
 * depends on the button, then plays sound effect 2. The visibility and highlight setters look
 * buttons up in menuView, so createView must run before any of them.
 */
package ui.gallery;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import app.data.SoundManager;
import com.melmetro.android.game.yopuzzleBirds.R;

public class GameMenu
{
	/**
	 * Receives one empty message per button tap; this class only sends to it and never reads
	 * messages back.
	 */
	private Handler handler;
	private Context context;
	private View menuView;

	public GameMenu(Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
	}

	public View getMenuView()
	{
		return menuView;
	}

	/**
	 * The layout is inflated only on the first call, so later calls reuse the same view and just
	 * reattach the listener; any button id missing from the layout is skipped.
	 */
	public void createView()
	{
		if (menuView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE);
			menuView = inflater.inflate(R.layout.game_menu, null, false);
		}
		
		// 防点击穿透
		menuView.setClickable(true);

		Button btn = (Button) menuView.findViewById(R.id.BtnRestart);
		if (btn != null)
			btn.setOnClickListener(clickListener);
		btn = (Button) menuView.findViewById(R.id.BtnMoreGame);
		if (btn != null)
			btn.setOnClickListener(clickListener);
		btn = (Button) menuView.findViewById(R.id.BtnMainMenu);
		if (btn != null)
			btn.setOnClickListener(clickListener);
		btn = (Button) menuView.findViewById(R.id.BtnPreview);
		if (btn != null)
			btn.setOnClickListener(clickListener);
		btn = (Button) menuView.findViewById(R.id.BtnArrange);
		if (btn != null)
			btn.setOnClickListener(clickListener);
		btn = (Button) menuView.findViewById(R.id.BtnBackground);
		if (btn != null)
			btn.setOnClickListener(clickListener);
		btn = (Button) menuView.findViewById(R.id.BtnShowEdge);
		if (btn != null)
			btn.setOnClickListener(clickListener);
		btn = (Button) menuView.findViewById(R.id.BtnJigsawSettings);
		if (btn != null)
			btn.setOnClickListener(clickListener);
	}

	/**
	 * One listener serves all eight buttons: each button id maps to one fixed message id, and the
	 * sound effect after the switch plays on every click, including an unlisted id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
			// Button Restart
			case R.id.BtnRestart:
			{
				handler.sendEmptyMessage(14);
				break;
			}

			// Button MoreGame
			case R.id.BtnMoreGame:
			{
				handler.sendEmptyMessage(20);
				break;
			}

			// Button MainMenu
			case R.id.BtnMainMenu:
			{
				handler.sendEmptyMessage(-1);
				break;
			}

			// Button Preview
			case R.id.BtnPreview:
			{
				handler.sendEmptyMessage(21);
				break;
			}

			// Button Arrange
			case R.id.BtnArrange:
			{
				handler.sendEmptyMessage(22);
				break;
			}

			// Button Background
			case R.id.BtnBackground:
			{
				handler.sendEmptyMessage(26);
				break;
			}

			// Button ShowEdge
			case R.id.BtnShowEdge:
			{
				handler.sendEmptyMessage(28);
				break;
			}

			// Button JigsawSettings
			case R.id.BtnJigsawSettings:
			{
				handler.sendEmptyMessage(29);
				break;
			}
			}

			SoundManager.playSoundEffect(2);
		}
	};

	/**
	 * A null button is ignored; a highlighted button gets a white background, any other a fully
	 * transparent one.
	 */
	public void setButtonHighlight(Button b, boolean highlight)
	{
		if (null == b)
			return;

		if (highlight)
			b.setBackgroundColor(Color.parseColor("#ffffffff"));
		else
			b.setBackgroundColor(Color.parseColor("#00ffffff"));
	}

	/**
	 * Searches menuView directly, so createView must have run first.
	 */
	public void setShowEdgeHighlight(boolean highlight)
	{
		Button btnShowEdge = (Button) menuView.findViewById(R.id.BtnShowEdge);
		this.setButtonHighlight(btnShowEdge, highlight);
	}

	public void setArrangeVisible(boolean bVisible)
	{
		Button button = (Button) menuView.findViewById(R.id.BtnArrange);
		if (button != null)
		{
			// INVISIBLE rather than GONE keeps the button's space in the layout, so the other
			// buttons do not shift.
			int visibility = bVisible ? View.VISIBLE : View.INVISIBLE;
			button.setVisibility(visibility);
		}
	}

	public void setShowEdgeVisible(boolean bVisible)
	{
		Button button = (Button) menuView.findViewById(R.id.BtnShowEdge);

		if (button != null)
		{
			int visibility = bVisible ? View.VISIBLE : View.INVISIBLE;
			button.setVisibility(visibility);
		}
	}

	public void setJigsawSettingsVisible(boolean bVisible)
	{
		Button button = (Button) menuView.findViewById(R.id.BtnJigsawSettings);

		if (button != null)
		{
			int visibility = bVisible ? View.VISIBLE : View.INVISIBLE;
			button.setVisibility(visibility);
		}
	}
}
