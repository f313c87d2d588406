package qtec.Threefive;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts OrderRequest in its host, Robolectric, as Android does, against the server that
 * QHttpManager.m_strServer names (the stand-in: java stubs/Server.java), and prints what the
 * screen shows. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		OrderRequest a = Robolectric.buildActivity(OrderRequest.class).setup().get();
		OrderRequestTest.waitFor(() -> a.mSpDMemo2.getCount() > 0);
		System.out.println("출발지: " + a.mTvSMemo.getText());
		System.out.println("콜수: " + a.mTvCallCount.getText());
		for (Spinner spinner : new Spinner[] { a.mSpDMemo0, a.mSpDMemo1, a.mSpDMemo2 }) {
			System.out.println("경유지: " + OrderRequestTest.items(spinner));
		}
	}
}
