// Stand-in for the map on which the start is picked: the map is a renderer and is not rebuilt.
// The point is typed as latitude and longitude in degrees, filled from the current position when
// one is known, with a name for the start. Confirming returns RESULT_OK with XPOS (longitude) and
// YPOS (latitude) in millionths of a degree and SMEMO; back returns no result.
package qtec.Threefive;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import qtec.manager.QObjMgr;
import qtec.manager.QObjMgr.objLocateItem;

public class MapSMemo extends QBaseActivity implements OnClickListener {

	EditText mEtLat, mEtLng, mEtSMemo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_map_smemo);

		mEtLat = (EditText) findViewById(R.id.et_lat);
		mEtLng = (EditText) findViewById(R.id.et_lng);
		mEtSMemo = (EditText) findViewById(R.id.et_smemo);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		objLocateItem item = QObjMgr.getInstance().Locate.getLocation();
		if (item.isLocate()) {
			mEtLat.setText(String.valueOf(item.getLocation().getLatitude()));
			mEtLng.setText(String.valueOf(item.getLocation().getLongitude()));
			mEtSMemo.setText(item.getText());
		}
	}

	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		try {
			data.putExtra("XPOS", (int) Math.round(Double.parseDouble(mEtLng
					.getText().toString()) * 1000000));
			data.putExtra("YPOS", (int) Math.round(Double.parseDouble(mEtLat
					.getText().toString()) * 1000000));
		} catch (NumberFormatException e) {
			return; // 위치 미입력
		}
		data.putExtra("SMEMO", mEtSMemo.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
