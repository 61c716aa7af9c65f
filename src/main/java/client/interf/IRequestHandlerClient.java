/*
 * Answers one pipe-separated request line, such as STARTUP|SILENT, with a reply string.
 */
package client.interf;

public interface IRequestHandlerClient {

	String processInput(String theInput);
}
