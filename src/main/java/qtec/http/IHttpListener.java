package qtec.http;

import android.os.Message;

public interface IHttpListener {
	void onReceive(Message msg, Procedure proc);
}
