/*
 * Screen where a customer builds and sends an order: a start location plus a destination picked
 * from three linked location spinners and a call count. init wires the views, attaches the spinner
 * listeners, fills the start label and asks the server for the level-0 list. Each server request
 * goes through m_http with a request code, and the reply comes back to mHandler, which routes it
 * by that code. Picking a level-0 or level-1 entry fetches the next level's list. The start
 * location lives in the shared QObjMgr.Locate, which both the map result and the order request
 * use.
 */
package qtec.Threefive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;
import qtec.http.IHttpListener;
import qtec.http.Procedure;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.manager.QObjMgr.objLocation;
import qtec.network.QHttpManager;
import qtec.service.OrderCheckService;

public class OrderRequest extends QBaseActivity implements OnClickListener,
		IHttpListener {

	/**
	 * Shared singletons: mApp holds session and phone state, mData holds the location state read
	 * and written across screens.
	 */
	QAppMgr mApp;
	QObjMgr mData;

	LinearLayout mLlySMemo, mLlyCallCount;
	TextView mTvSMemo;
	ImageView mIvSMemo;
	TextView mTvCallCount;
	Spinner mSpDMemo0, mSpDMemo1, mSpDMemo2;

	Geocoder mGeo;
	QHttpManager m_http;
	/**
	 * Dialog id passed to showDialog before each server request and to dismissDialog when the
	 * reply is handled; onCreateDialog builds the dialog for it.
	 */
	public final int DLG_PROGRESS = 1;
	public final int ORDER_REQUEST_FINISH = 10;
	/**
	 * Each Vector is kept parallel to the ArrayList of the same level: entry i of mListLocN is the
	 * item shown at spinner position i of mSpDMemoN, which is how the listeners map a position
	 * back to a location id.
	 */
	Vector<objLocation> mListLoc0 = new Vector<objLocation>(10);
	Vector<objLocation> mListLoc1 = new Vector<objLocation>(10);
	Vector<objLocation> mListLoc2 = new Vector<objLocation>(10);
	ArrayList<String> mArrLoc0 = new ArrayList<String>();
	ArrayList<String> mArrLoc1 = new ArrayList<String>();
	ArrayList<String> mArrLoc2 = new ArrayList<String>();

	/**
	 * Number of calls requested, 1-based; CallCountDlg sets it and sendRequest sends it as count.
	 */
	int mCallCount = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_order_request);

		init();
	}

	public void init() {
		mApp = QAppMgr.getInstance();
		mData = QObjMgr.getInstance();
		m_http = new QHttpManager();

		// Korean locale, so the address parts that getAddress joins come back in Korean.
		mGeo = new Geocoder(this, Locale.KOREA);

		mLlySMemo = (LinearLayout) findViewById(R.id.lly_smemo);
		mTvSMemo = (TextView) findViewById(R.id.tv_smemo);
		mIvSMemo = (ImageView) findViewById(R.id.iv_smemo);
		mLlyCallCount = (LinearLayout) findViewById(R.id.lly_callcount);
		mTvCallCount = (TextView) findViewById(R.id.tv_callcount);
		mSpDMemo0 = (Spinner) findViewById(R.id.sp_dmemo1);
		mSpDMemo1 = (Spinner) findViewById(R.id.sp_dmemo2);
		mSpDMemo2 = (Spinner) findViewById(R.id.sp_dmemo3);

		findViewById(R.id.ib_detail_request).setOnClickListener(this);
		findViewById(R.id.ib_detail_cancel).setOnClickListener(this);
		findViewById(R.id.ibtn_mapview_back).setOnClickListener(this);
		findViewById(R.id.ibtn_mapview_call).setOnClickListener(this);
		mIvSMemo.setOnClickListener(this);
		mLlySMemo.setOnClickListener(this);
		mLlyCallCount.setOnClickListener(this);

		// Listeners go on before sendLocationLev0 so that the first adapter set on a spinner can
		// already trigger the next level's fetch when the spinner reports its initial selection.
		initSpinner();
		initSmemo();

		sendLocationLev0();

	}

	public void initSpinner() {

		mSpDMemo0.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes mListLoc0 directly because RecvLocationLev adds to it in the
				// same order as to the adapter's list.
				objLocation item = mListLoc0.get(position);
				sendLocationLev1(item.m_nID); // UI 변경
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		mSpDMemo1.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				objLocation item = mListLoc1.get(position);
				// Position 0 here is the "<선택>" placeholder, so choosing it sends parent id -1.
				sendLocationLev2(item.m_nID); // UI 변경
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

	}

	public void initSmemo() {

		// With location services off, the user is only offered the settings screen and the label
		// keeps its layout text; PROC_LOCATION_ADDRESS in onReceive calls this method again later.
		if (Utils.isLocationEnable(OrderRequest.this) == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("위치설정");
			builder.setMessage("위치 서비스가 꺼져있습니다. 위치 서비스를 켜세요");
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Utils.settingGps(OrderRequest.this);
						}
					});
			builder.setNegativeButton("닫기",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();

		} else {
			// No fix yet: ask the user to choose a point on the map.
			if (mData.Locate.getLocation().getLocation() == null) {
				mTvSMemo.setText("지도에서 위치 선택");
			} else {
				// 와이파이 작동여부 체크
				WifiManager mWifiManager = (WifiManager) this
						.getSystemService(Context.WIFI_SERVICE);
				// Reverse geocoding is tried only while Wi-Fi is on; otherwise the label shows the
				// place the user picked on the map, if any.
				if (mWifiManager.isWifiEnabled()) {

					String add = getAddress(mData.Locate.getLocation()
							.getLocation().getLatitude(), mData.Locate
							.getLocation().getLocation().getLongitude());
					if (add.length() > 0) {
						mTvSMemo.setText(add + " 부근");
						mData.Locate.itemLocate.setText(add);
					} else {
						// getAddress returned "" (no result or IOException), so the label is
						// cleared rather than showing a lone suffix.
						mTvSMemo.setText(add);
					}
				} else {
					if (mData.Locate.itemLocateUser.isLocate() == false) {

						mTvSMemo.setText("지도에서 위치 선택");
					} else {
						mTvSMemo.setText(mData.Locate.itemLocateUser.getText());
					}
				}
			}
		}
	}

	/**
	 * Returns false and offers the location settings screen unless both the GPS and the network
	 * providers are enabled; on success it refreshes the start label in the same way as initSmemo.
	 */
	private boolean chkGpsService() {
		String gps = android.provider.Settings.Secure.getString(
				getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		// The setting is a comma-separated provider list, e.g. "gps,network" passes while
		// "network" alone fails both regexes' conjunction.
		if (!(gps.matches(".*gps.*") && gps.matches(".*network.*"))) {

			AlertDialog.Builder gsDialog = new AlertDialog.Builder(this);
			gsDialog.setTitle("위치 서비스 설정");
			gsDialog
					.setMessage("무선 네트워크 사용, GPS 위성 사용을 모두 체크하셔야 정확한 위치 서비스가 가능합니다.\n위치 서비스 기능을 설정하시겠습니까?");
			gsDialog.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							startActivity(intent);
						}
					}).setNegativeButton("취소",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					}).create().show();
			return false;
		} else {

			// 와이파이 작동여부 체크
			WifiManager mWifiManager = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);
			if (mWifiManager.isWifiEnabled()) {

				String add = getAddress(mData.Locate.getLocation()
						.getLocation().getLatitude(), mData.Locate
						.getLocation().getLocation().getLongitude());
				if (add.length() > 0) {
					mTvSMemo.setText(add + " 부근");
					mData.Locate.itemLocate.setText(add);
				} else {
					mTvSMemo.setText(add);
				}
			} else {
				if (mData.Locate.itemLocateUser.isLocate() == false) {

					mTvSMemo.setText("지도에서 위치 선택");
				} else {
					mTvSMemo.setText(mData.Locate.itemLocateUser.getText());
				}
			}
		}
		return true;
	}

	/**
	 * Asks for at most one result and joins its locality, thoroughfare and sub-thoroughfare;
	 * returns "" on no result or IOException.
	 */
	public String getAddress(double lat, double lon) {
		String geoAdd = "";
		try {
			List<Address> list = mGeo.getFromLocation(lat, lon, 1);
			if (list.size() > 0) {
				Address addr = list.get(0);

				// Example: locality "Seoul", thoroughfare null, sub-thoroughfare "12" formats to
				// "Seoul  12", and the replace turns it into "Seoul 12"; with only the locality
				// set, trim alone yields "Seoul".
				String lev0 = addr.getLocality();
				String lev1 = addr.getThoroughfare(); // 동
				String lev2 = addr.getSubThoroughfare(); // 번지수
				// A missing part is left out, with its space.
				geoAdd = String.format("%s %s %s", lev0 == null ? "" : lev0,
						lev1 == null ? "" : lev1, lev2 == null ? "" : lev2)
						.trim().replace("  ", " ");

			}
		} catch (IOException e) {

		}
		return geoAdd;
	}

	@Override
	protected void onResume() {
		// Registering this screen as the HTTP listener on every resume is what routes
		// PROC_LOCATION_ADDRESS to onReceive while the screen is visible.
		mApp.m_Activity.setActivity(getClass());
		mApp.setHttpListener(this);

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_mapview_back:
		case R.id.ib_detail_cancel:
			finish();
			break;
		case R.id.ibtn_mapview_call:
			ActionCall();
			break;
		case R.id.lly_smemo:
		case R.id.tv_smemo:
		case R.id.iv_smemo:
			startMapSMemo();
			break;
		case R.id.lly_callcount:
		case R.id.tv_callcount:
			CallCountDlg();
			break;
		case R.id.ib_detail_request:
			onDlgRequest();
			break;
		}
	}

	public void startMapSMemo() {
		Intent MapView = new Intent(this, MapSMemo.class);
		// Request code 2 is the one onActivityResult waits for.
		startActivityForResult(MapView, 2);
	}

	public void ActionCall() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.info);
		builder.setMessage("콜센터로 연결하시겠습니까?");
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.link,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Logs the call on the server before dialing; its reply uses code 0, which
						// mHandler has no case for.
						SendCall();

						Intent intent = new Intent(Intent.ACTION_CALL, Uri
								.parse("tel:" + mApp.m_strCallNum));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	public void onDlgRequest() {

		// An empty start-location text blocks the order and offers the map instead.
		if (checkSMemo() == false) {
			onDlgSMemo();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("대리운전요청");
			builder.setMessage("대리운전을 요청하시겠습니까?");
			builder.setCancelable(false);
			builder.setPositiveButton("요청",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							sendRequest();
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
	}

	public void onDlgSMemo() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("출발지 선택");
		builder.setMessage("출발지가 없습니다\n지도에서 출발지를 선택하신 후 다시 시도해주세요.");
		builder.setCancelable(false);
		builder.setPositiveButton("지도이동",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startMapSMemo();
					}
				});
		builder.setNegativeButton("닫기", null);
		builder.create().show();
	}

	/**
	 * True when the current location has non-empty text, which onRequestSetSMemo sets from the
	 * map's SMEMO extra.
	 */
	public boolean checkSMemo() {
		String sMemo = mData.Locate.getLocation().getText();
		if (sMemo.length() == 0) {

			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to request code 2 changes the start location; a cancelled map
		// leaves it as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 2:
				onRequestSetSMemo(data);
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	private void onRequestSetSMemo(Intent data) {
		Location location = new Location("setSMemo");

		// The latitude comes from YPOS via Utils.getLatitude, and the longitude from XPOS via
		// Utils.getLongitude.
		int nlat = data.getIntExtra("YPOS", 0);
		int nlon = data.getIntExtra("XPOS", 0);

		// The map returns integer positions, and Utils converts them to degrees before they go
		// into the Location.
		double lat = Utils.getLatitude(nlat);
		double lon = Utils.getLongitude(nlon);

		String smemo = data.getStringExtra("SMEMO");

		location.setLatitude(lat);
		location.setLongitude(lon);

		// Stored as the user-picked location, the same one initSmemo shows when Wi-Fi is off and
		// sendRequest sends as smemo.
		mData.Locate.setLocateUser(location, smemo);

		mTvSMemo.setText(smemo + " 부근");
	}

	public void CallCountDlg() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("원하시는 콜수를 선택하시면 됩니다.");

		alert.setItems(R.array.callcount,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the 0-based index of the tapped item, so the first entry of
						// R.array.callcount gives 1 call.
						mCallCount = which + 1;
						mTvCallCount.setText(mCallCount + "콜");

					}
				});
		alert.show();
	}

	public void SendCall() {

		String url = String.format("version_1/CallLog.aspx?phone=%s",
				mApp.m_strNum);
		m_http.send(mHandler, url, 0);
	}

	public void sendRequest() {
		showDialog(DLG_PROGRESS);

		// The returned text is discarded; the start text is read again when the URL is built.
		mData.Locate.getLocation().getText(); // 출발지
		String[] arrDMemo = { "", "", "" }; // 경유지
		arrDMemo[0] = (String) mSpDMemo0.getSelectedItem();
		arrDMemo[1] = (String) mSpDMemo1.getSelectedItem();
		arrDMemo[2] = (String) mSpDMemo2.getSelectedItem();

		int[] arrDPosition = { mSpDMemo0.getSelectedItemPosition(),
				mSpDMemo1.getSelectedItemPosition(),
				mSpDMemo2.getSelectedItemPosition() };

		// Level 0 is always included because its list has no placeholder; levels 1 and 2 are added
		// only when their position is not 0, the "<선택>" entry.
		String dMemo = "";
		// 경유지 선택 데이터 처리
		for (int i = 0; i < arrDPosition.length; i++) {

			int position = arrDPosition[i];
			String text = arrDMemo[i];
			// Example: level 0 "A", level 1 at the placeholder, level 2 "C" at position 3 gives
			// dMemo "A C".
			if (i == 0 || position != 0) {
				dMemo += i == 0 ? "" : " ";
				dMemo += text;
			}
		}

		// xpos carries the server-side longitude and ypos the latitude; only the two memo texts
		// pass through Utils.enCode.
		String url = String
				.format("version_1/OrderInsert.aspx?customerid=%d&phone=%s&xpos=%d&ypos=%d&smemo=%s&dmemo=%s&gpstype=%d&gpsacc=%d&count=%d",
						mApp.m_iCustomerID, mApp.m_strNum,
						mData.Locate.getLocation().getServerLng(),
						mData.Locate.getLocation().getServerLat(),
						Utils.enCode(mData.Locate.getLocation().getText()),
						Utils.enCode(dMemo), mApp.m_ilocType, mApp.m_iAcc,
						mCallCount);
		m_http.send(mHandler, url, 3003);
	}

	// /////////////////////////////////////////////자치구 시 동 위치 정보 가져오기//////////////////////////////////////////////////////////

	public void sendLocationLev0() {
		showDialog(DLG_PROGRESS);
		// Codes 3010, 3013 and 3014 select which spinner mHandler's reply fills.
		String url = String.format("version_1/GetLocateLev0.aspx?");
		m_http.send(mHandler, url, 3010);
	}

	public void sendLocationLev1(int _parentid) {
		showDialog(DLG_PROGRESS);
		String url = String.format("version_1/GetLocateLev1.aspx?parentid=%d",
				_parentid);
		m_http.send(mHandler, url, 3013);
	}

	public void sendLocationLev2(int _parentid) {
		showDialog(DLG_PROGRESS);
		String url = String.format("version_1/GetLocateLev2.aspx?parentid=%d",
				_parentid);
		m_http.send(mHandler, url, 3014);
	}

	// ///////////////////////응답처리/////////////////
	@Override
	public void onReceive(Message msg, Procedure proc) {
		// Only PROC_LOCATION_ADDRESS is handled; it refreshes the start label when a new address
		// is available.
		switch (proc) {
		case PROC_LOCATION_ADDRESS:
			initSmemo();
			break;
		}
	}

	/**
	 * Created as a field on the main thread, so replies are handled on the UI thread and may touch
	 * views directly.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 3010:
				RecvLocationLev(msg, mListLoc0, mArrLoc0, mSpDMemo0);
				break;
			case 3013:
				RecvLocationLev(msg, mListLoc1, mArrLoc1, mSpDMemo1);
				break;
			case 3014:
				RecvLocationLev(msg, mListLoc2, mArrLoc2, mSpDMemo2);
				break;

			case 3003:
				RevRequestInfo(msg);
				break;
			// Posted by RevRequestInfo three seconds after an accepted order.
			case 3015:
				finish();
				break;
			}
		};
	};

	public void RevRequestInfo(Message msg) {
		String Msg = (String) msg.obj;
		// sendRequest showed DLG_PROGRESS. An accepted order keeps it up until the screen closes;
		// a failed request, an unreadable reply or an empty Table closes it and leaves the screen
		// open.
		if (Msg == null) {
			dismissDialog(DLG_PROGRESS);
			return;
		}
		try {
			JSONObject jsonOb = new JSONObject(Msg);
			int index = 0;
			JSONArray jsonArr = jsonOb.getJSONArray("Table");
			index = jsonArr.length();

			// A non-empty Table means the order was accepted: set the call state, vibrate for 1000
			// ms, clear the destination and call count, start OrderCheckService and close the
			// screen via 3015 after 3000 ms.
			if (index != 0) {
				mApp.m_bCallState = true;
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(1000);

				mApp.m_strDAddr = "";
				mApp.m_strCallCount = "";

				mApp.m_bMainState = false;
				startService(new Intent(this, OrderCheckService.class));

				mHandler.sendEmptyMessageDelayed(3015, 3000);
				return;
			}
		} catch (JSONException e) {

		}
		dismissDialog(DLG_PROGRESS);
	}

	public void RecvLocationLev(Message msg, Vector<objLocation> listLoc,
			ArrayList<String> arr, Spinner spinner) {
		// Dismissed first, so even a failed reply (null obj) ends the progress dialog; in that
		// case the old lists stay and are re-bound unchanged.
		dismissDialog(DLG_PROGRESS);
		String Msg = (String) msg.obj;
		objLocation item;
		if (Msg != null) {
			// /기존데이터 삭제
			listLoc.clear();
			arr.clear();

			// Levels 1 and 2 start with a placeholder of id -1 at position 0; level 0 has none, so
			// its first real entry is selected by default.
			if (msg.what != 3010) {
				// 선택 아이템 생성
				item = new objLocation();
				item.m_nID = -1;
				item.m_strName = "<선택>";
				item.m_strXPOS = "0";
				item.m_strYPOS = "0";
				listLoc.add(item);
				arr.add(item.m_strName);
			}

			try {

				JSONObject jsonOb = new JSONObject(Msg);
				JSONArray jsonArr = jsonOb.getJSONArray("Table");

				// A JSONException stops the loop, and the entries added before it are kept and
				// still shown.
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject obj = jsonArr.getJSONObject(i);
					item = new objLocation();
					item.m_nID = obj.getInt("LOCATEID");
					item.m_strName = obj.getString("NAME");
					item.m_strXPOS = obj.getString("XPOS");
					item.m_strYPOS = obj.getString("YPOS");

					listLoc.add(item);
					arr.add(item.m_strName);

				}

			} catch (JSONException e) {

			}

		}
		// A new adapter each time resets the spinner's selection to position 0.
		setSpinner(spinner, arr);
	}

	public void setSpinner(Spinner spinner, ArrayList<String> arr) {
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner_item, arr);

		spinnerArrayAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DLG_PROGRESS:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.call_loading));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

}
