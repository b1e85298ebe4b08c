package syrono.reader.billing;

/** Outcome of a billing operation: a store response code (0 = OK, 7 = item already owned) and a message. */
public class BillingResult {
	private int response;
	private String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() { return response; }
	public String getMessage() { return message; }
	public boolean isSuccess() { return response == 0; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response " + response + ")";
	}
}
