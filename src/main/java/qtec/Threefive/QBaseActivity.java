package qtec.Threefive;

import android.app.Activity;
import android.os.Bundle;

import qtec.manager.QAppMgr;

/**
 * Base of the app's screens: the first screen created starts QAppMgr with the application
 * context.
 */
public class QBaseActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QAppMgr.getInstance().init(getApplicationContext());
	}
}
