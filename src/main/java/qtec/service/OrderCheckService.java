package qtec.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import qtec.manager.QAppMgr;
import qtec.network.QHttpManager;

/**
 * Follows the accepted order: asks the server at an interval while it still lists an open order
 * for this phone, and clears m_bCallState and stops once it lists none.
 */
public class OrderCheckService extends Service {

	public static final int CHECK_INTERVAL = 10000;

	QAppMgr mApp = QAppMgr.getInstance();
	QHttpManager m_http = new QHttpManager();

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3020:
				sendOrderCheck();
				break;
			case 3021:
				RecvOrderCheck(msg);
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sendOrderCheck();
	}

	@Override
	public void onDestroy() {
		mHandler.removeMessages(3020);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void sendOrderCheck() {
		String url = String.format("version_1/OrderCheck.aspx?phone=%s",
				mApp.m_strNum);
		m_http.send(mHandler, url, 3021);
	}

	public void RecvOrderCheck(Message msg) {
		String Msg = (String) msg.obj;
		try {
			// A failed request is tried again after the interval.
			if (Msg != null
					&& new JSONObject(Msg).getJSONArray("Table").length() == 0) {
				mApp.m_bCallState = false;
				stopSelf();
				return;
			}
		} catch (JSONException e) {
		}
		mHandler.sendEmptyMessageDelayed(3020, CHECK_INTERVAL);
	}
}
