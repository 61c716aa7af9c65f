/*
 * Answers one pipe-separated request line with a reply string, for the server side.
 */
package client.interf;

public interface IRequestHandlerServer {

	String processInput(String theInput);
}
