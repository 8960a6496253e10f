/*
 * Splash screen that shows the welcome layout full screen and, after 2000 ms, runs
 * WelcomeTimerTask with an intent for MainActivity on the Timer's own thread.
 */
package android.translate.xuedianba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;

public class Welcome extends Activity {
	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intentTo = new Intent(this, MainActivity.class);
		timer = new Timer();
		WelcomeTimerTask task = new WelcomeTimerTask(this, intentTo);
		timer.schedule(task, 2000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling drops the pending task, so leaving within two seconds does not open
		// MainActivity.
		timer.cancel();
	}

}
