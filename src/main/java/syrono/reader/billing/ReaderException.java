/*
 * Plain checked exception with an optional message and no extra fields.
 */
package syrono.reader.billing;

public class ReaderException extends Exception {
	public ReaderException() { super(); }
	public ReaderException(String message) { super(message); }
}
