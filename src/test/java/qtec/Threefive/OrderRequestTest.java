package qtec.Threefive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.network.QHttpManager;
import qtec.service.OrderCheckService;
import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class OrderRequestTest {

	static final String PHONE = "01012345678";
	Context mContext = RuntimeEnvironment.getApplication();
	HttpServer mServer;

	@Before
	public void setUp() throws Exception {
		for (Class<?> c : new Class<?>[] { QAppMgr.class, QObjMgr.class }) {
			Field f = c.getDeclaredField("m_Instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Server.orders.clear();
		Server.calls.clear();
		mServer = Server.start(0);
		QHttpManager.m_strServer = "http://localhost:" + mServer.getAddress().getPort() + "/";
		shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE))
				.setLine1Number(PHONE);
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/** Runs the main looper until cond holds, letting the server's answers arrive. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cond.getAsBoolean());
	}

	static String items(Spinner spinner) {
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) {
			list.add(spinner.getItemAtPosition(i));
		}
		return list.toString();
	}

	static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog
					&& title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen and waits for all three levels of regions. */
	static OrderRequest start() throws InterruptedException {
		OrderRequest a = Robolectric.buildActivity(OrderRequest.class).setup().get();
		waitFor(() -> a.mSpDMemo2.getCount() > 0);
		return a;
	}

	/** Sends the device a GPS fix with Wi-Fi on and the geocoder answering 서울특별시 역삼동 123. */
	void fix(OrderRequest a, boolean wifi) {
		Address address = new Address(Locale.KOREA);
		address.setLocality("서울특별시");
		address.setThoroughfare("역삼동");
		address.setSubThoroughfare("123");
		shadowOf(a.mGeo).setFromLocation(Arrays.asList(address));
		((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifi);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.5);
		location.setLongitude(127.036);
		location.setAccuracy(12);
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openLoadsRegionsAndTheFirstRegionsChildren() throws Exception {
		OrderRequest a = start();
		assertEquals("[서울특별시, 경기도]", items(a.mSpDMemo0));
		assertEquals("[<선택>, 강남구, 종로구]", items(a.mSpDMemo1));
		assertEquals("지도에서 위치 선택", a.mTvSMemo.getText().toString());
	}

	@Test
	public void pickingARegionLoadsItsChildren() throws Exception {
		OrderRequest a = start();
		a.mSpDMemo1.setSelection(1);
		waitFor(() -> a.mSpDMemo2.getCount() == 3);
		assertEquals("[<선택>, 역삼동, 삼성동]", items(a.mSpDMemo2));
	}

	@Test
	public void nullBodyKeepsTheSpinnersEntries() throws Exception {
		OrderRequest a = start();
		a.mHandler.obtainMessage(3013, null).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[<선택>, 강남구, 종로구]", items(a.mSpDMemo1));
	}

	@Test
	public void locationOffAsksForTheSettings() throws Exception {
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
				.setLocationEnabled(false);
		OrderRequest a = start();
		click(dialog("위치설정"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(a).getNextStartedActivity().getAction());
		assertEquals("", a.mTvSMemo.getText().toString());
	}

	@Test
	public void aFixRefreshesTheStartLabel() throws Exception {
		OrderRequest a = start();
		fix(a, true);
		assertEquals("서울특별시 역삼동 123 부근", a.mTvSMemo.getText().toString());

		// With Wi-Fi off the label is the start picked on the map.
		a.mData.Locate.setLocateUser(new Location("map"), "역삼역");
		fix(a, false);
		assertEquals("역삼역", a.mTvSMemo.getText().toString());
	}

	@Test
	public void pickingTheStartOnTheMap() throws Exception {
		OrderRequest a = start();
		a.findViewById(R.id.lly_smemo).performClick();
		Intent intent = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(2, shadowOf(a).getNextStartedActivityForResult().requestCode);

		Activity map = Robolectric.buildActivity(MapSMemo.class, intent).setup().get();
		((EditText) map.findViewById(R.id.et_lat)).setText("37.5");
		((EditText) map.findViewById(R.id.et_lng)).setText("127.036");
		((EditText) map.findViewById(R.id.et_smemo)).setText("역삼역");
		map.findViewById(R.id.btn_ok).performClick();
		shadowOf(a).receiveResult(intent, shadowOf(map).getResultCode(),
				shadowOf(map).getResultIntent());
		assertEquals("역삼역 부근", a.mTvSMemo.getText().toString());

		shadowOf(a).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals("역삼역 부근", a.mTvSMemo.getText().toString());

		a.findViewById(R.id.ib_detail_request).performClick();
		click(dialog("대리운전요청"), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> Server.orders.size() == 1);
		Map<String, Object> order = Server.orders.get(0);
		assertEquals(Arrays.asList("127036000", "37500000", "역삼역"),
				Arrays.asList(order.get("XPOS"), order.get("YPOS"), order.get("SMEMO")));
	}

	@Test
	public void requestSendsTheOrderAndCloses() throws Exception {
		OrderRequest a = start();
		fix(a, true);
		a.mSpDMemo1.setSelection(1);
		waitFor(() -> a.mSpDMemo2.getCount() == 3);
		a.findViewById(R.id.lly_callcount).performClick();
		shadowOf(dialog("원하시는 콜수를 선택하시면 됩니다.")).clickOnItem(1);
		assertEquals("2콜", a.mTvCallCount.getText().toString());

		a.findViewById(R.id.ib_detail_request).performClick();
		click(dialog("대리운전요청"), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> a.mApp.m_bCallState);
		Map<String, Object> order = Server.orders.get(0);
		assertEquals("서울특별시 강남구", order.get("DMEMO"));
		assertEquals("서울특별시 역삼동 123", order.get("SMEMO"));
		assertEquals(Arrays.asList(PHONE, "127036000", "37500000", "1", "12", "2"),
				Arrays.asList(order.get("PHONE"), order.get("XPOS"), order.get("YPOS"),
						order.get("GPSTYPE"), order.get("GPSACC"), order.get("COUNT")));

		assertTrue(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(OrderCheckService.class.getName(),
				shadowOf(a).getNextStartedService().getComponent().getClassName());
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(a.isFinishing());
	}

	@Test
	public void noStartShowsTheMapPromptAndSendsNothing() throws Exception {
		OrderRequest a = start();
		a.findViewById(R.id.ib_detail_request).performClick();
		assertNull(dialog("대리운전요청"));
		click(dialog("출발지 선택"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(MapSMemo.class.getName(),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(Server.orders.isEmpty());
	}

	@Test
	public void emptyTableOrFailedRequestLeavesTheScreenOpen() throws Exception {
		for (String reply : new String[] { "{\"Table\":[]}", null }) {
			OrderRequest a = start();
			a.mHandler.obtainMessage(3003, reply).sendToTarget();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertFalse(a.isFinishing());
			assertNull(shadowOf(a).getNextStartedService());
		}
	}

	@Test
	public void callLogsTheCallAndDialsTheCentre() throws Exception {
		OrderRequest a = start();
		a.findViewById(R.id.ibtn_mapview_call).performClick();
		click(dialog("알림"), DialogInterface.BUTTON_POSITIVE);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:15880000", call.getDataString());
		waitFor(() -> Server.calls.size() == 1);
		assertEquals(PHONE, Server.calls.get(0).get("PHONE"));
	}

	@Test
	public void backAndCancelCloseTheScreen() throws Exception {
		for (int id : new int[] { R.id.ibtn_mapview_back, R.id.ib_detail_cancel }) {
			OrderRequest a = start();
			a.findViewById(id).performClick();
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void orderCheckStopsOnceTheOrderIsClosed() throws Exception {
		QAppMgr app = QAppMgr.getInstance();
		app.m_strNum = PHONE;
		app.m_bCallState = true;
		Map<String, Object> order = new HashMap<>();
		order.put("PHONE", PHONE);
		Server.orders.add(order);

		ServiceController<OrderCheckService> service = Robolectric.buildService(OrderCheckService.class).create();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		waitFor(() -> looper.getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
		assertTrue(app.m_bCallState);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		Server.orders.clear();
		looper.idleFor(Duration.ofMillis(OrderCheckService.CHECK_INTERVAL));
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertFalse(app.m_bCallState);
	}
}
