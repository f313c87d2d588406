package qtec.manager;

import android.location.Location;

public class QObjMgr {

	private static QObjMgr m_Instance;

	public objLocate Locate = new objLocate();

	public static QObjMgr getInstance() {
		if (m_Instance == null) {
			m_Instance = new QObjMgr();
		}
		return m_Instance;
	}

	/** A region row of GetLocateLev0/1/2. */
	public static class objLocation {
		public int m_nID;
		public String m_strName;
		public String m_strXPOS;
		public String m_strYPOS;
	}

	/** A position and its text. */
	public static class objLocateItem {
		Location m_Location;
		String m_strText = "";

		public Location getLocation() {
			return m_Location;
		}

		public void setLocation(Location location) {
			m_Location = location;
		}

		public String getText() {
			return m_strText;
		}

		public void setText(String text) {
			m_strText = text;
		}

		public boolean isLocate() {
			return m_Location != null;
		}

		// Server coordinates are integers in millionths of a degree.
		public int getServerLat() {
			return (int) Math.round(m_Location.getLatitude() * 1000000);
		}

		public int getServerLng() {
			return (int) Math.round(m_Location.getLongitude() * 1000000);
		}
	}

	/** The device's fix (itemLocate) and the start picked on the map (itemLocateUser). */
	public static class objLocate {
		public objLocateItem itemLocate = new objLocateItem();
		public objLocateItem itemLocateUser = new objLocateItem();

		public objLocateItem getLocation() {
			return itemLocateUser.isLocate() ? itemLocateUser : itemLocate;
		}

		public void setLocateUser(Location location, String text) {
			itemLocateUser.setLocation(location);
			itemLocateUser.setText(text);
		}
	}
}
