/*
 * Contract for the L17 helper: methods keyed by instance ID and database name that set up the
 * client listener, link or unlink databases, and start or shut down instances.
 */
package client.interf;

public interface IL17Helper {

	void setupL17ClientListener();

	boolean assocDBtoL17Instance(String dbName, String instanceID);

	void unassocDBtoL17Instance(String instanceID, String db);

	String inUseByAnotherInstance(String instanceID, String db, String force);

	String releaseDBLock(String instanceID, String db);

	boolean LOCAL_L17Shutdown(String instanceID);

	boolean L17Shutdown(String instanceID);

	String LOCAL_L17Startup(boolean bForceEditMode, boolean bSkipTrayIcon);

	String L17Startup(String machineNameAndInstanceID);
}
