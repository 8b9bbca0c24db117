/*
 * Abstract activity base that sends the hardware back key to the subclass's buttonBack_click
 * handler and, whenever window focus changes, squares the buttons in an optional menu layout.
 * Since each subclass supplies its own back handler, every screen built on it defines what back
 * does.
 */
package uk.co.syvemex.CardVibroBase;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public abstract class BaseActivity extends Activity {

	Handler handler = new Handler();	
	
	protected enum Visibility {
		Gone,
		Hidden,
		NoSelect,
		Active,
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	
		
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// No view is passed here, so buttonBack_click implementations must not rely on their
			// argument.
			buttonBack_click(null);
			break;
		default:
			break;
		}

		// The key is not consumed, so the default Activity handling still runs after the subclass
		// handler.
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);	
		
		// Measured heights are available by the time focus changes, so each button's width can be
		// set from its height; layouts without a menu skip this.
		LinearLayout menu = (LinearLayout) findViewById(R.id.menu);		
		
		// Make the menu buttons square
		if (menu != null){
			// Any layout that has a menu is expected to hold all six button ids.
			final Button buttonhierarchy = (Button) menu.findViewById(R.id.ButtonHierachy);
			buttonhierarchy.setWidth ( buttonhierarchy.getHeight() );

			final Button buttonsettings= (Button) menu.findViewById(R.id.ButtonSettings);
			buttonsettings.setWidth ( buttonsettings.getHeight() );

			final Button buttonwave    = (Button) menu.findViewById(R.id.ButtonWave);
			buttonwave.setWidth ( buttonwave.getHeight() );

			final Button buttonfft     = (Button) menu.findViewById(R.id.ButtonFFT);
			buttonfft.setWidth ( buttonfft.getHeight() );

			final Button buttoninfo    = (Button) menu.findViewById(R.id.ButtonInfo);
			buttoninfo.setWidth ( buttoninfo.getHeight() );

			final Button buttonhelp    = (Button) menu.findViewById(R.id.ButtonHelp);
			buttonhelp.setWidth ( buttonhelp.getHeight() );
		}
	}
	
    public abstract void buttonBack_click(View v);
    
}
