/*
 * Checked exception that carries a BillingResult; every constructor funnels into the (result,
 * cause) one, which takes the result's message as the exception message and keeps the result for
 * getResult.
 */
package syrono.reader.billing;

public class BillingException extends Exception {
	BillingResult result = null;
	
	/**
	 * @param r result describing the error
	 */
	public BillingException(BillingResult r) {
		this(r, null);
	}
	
	/**
	 * Wraps the code and message in a new BillingResult first.
	 */
	public BillingException(int responseCode, String message) {
		this(new BillingResult(responseCode, message));
	}

	/**
	 * @param r result describing the error
	 * @param cause the inner exception that was the cause of this billing exception.
	 */
	public BillingException(BillingResult r, Exception cause) {
		super(r.getMessage(), cause);
		result = r;
	}

	public BillingException(int responseCode, String message, Exception cause) {
		this(new BillingResult(responseCode, message), cause);
	}

	/** Returns the result (and status code) that was the cause of this exception. */
	public BillingResult getResult() { return result; }
}
