package qtec.http;

public enum Procedure {
	PROC_LOCATION_ADDRESS
}
