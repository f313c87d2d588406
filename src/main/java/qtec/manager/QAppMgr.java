package qtec.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Message;
import android.telephony.TelephonyManager;

import qtec.Threefive.R;
import qtec.http.IHttpListener;
import qtec.http.Procedure;

public class QAppMgr implements LocationListener {

	private static QAppMgr m_Instance;

	Context m_Context;
	IHttpListener m_Listener;

	public objActivity m_Activity = new objActivity();
	public String m_strNum;
	public String m_strCallNum;
	public int m_iCustomerID;
	public int m_ilocType; // 1 GPS, 2 network
	public int m_iAcc; // 정확도(m)
	public boolean m_bCallState;
	public boolean m_bMainState;
	public String m_strDAddr;
	public String m_strCallCount;

	public static QAppMgr getInstance() {
		if (m_Instance == null) {
			m_Instance = new QAppMgr();
		}
		return m_Instance;
	}

	/** Run once, with the application context: phone numbers and location updates. */
	public void init(Context context) {
		if (m_Context != null) {
			return;
		}
		m_Context = context;
		m_strCallNum = context.getString(R.string.call_num);
		m_strNum = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();

		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	}

	public void setHttpListener(IHttpListener listener) {
		m_Listener = listener;
	}

	@Override
	public void onLocationChanged(Location location) {
		QObjMgr.getInstance().Locate.itemLocate.setLocation(location);
		m_ilocType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 1 : 2;
		m_iAcc = (int) location.getAccuracy();

		if (m_Listener != null) {
			m_Listener.onReceive(Message.obtain(), Procedure.PROC_LOCATION_ADDRESS);
		}
	}

	/** The screen in front. */
	public static class objActivity {
		public Class<?> m_Class;

		public void setActivity(Class<?> cls) {
			m_Class = cls;
		}
	}
}
