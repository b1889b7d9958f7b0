package cn.com.bravono.taxi.bean;

/**
 * The versionAction/updateClient reply (top level): newVersion, force, msg, fullUrl.
 */
public class Update {

	public int newVersion;
	public boolean force;
	public String msg;
	public String fullUrl;
}
