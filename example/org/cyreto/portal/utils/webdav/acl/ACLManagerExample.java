/*
 * Drives ACLManager against a live WebDAV host: it logs in with the URL, user and password from
 * the command line, makes a fresh collection, grants, denies and revokes entries on it, prints two
 * checks and lists the resulting ACL.
 */
package org.cyreto.portal.utils.webdav.acl;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

/**
 * What a caller does with ACLManager: run it with the host URL, a user and his password, for
 * example "http://127.0.0.1:8080/slide/ root root".
 */
public class ACLManagerExample {

	public static void main(String[] args) throws Exception {
		HttpURL url = new HttpURL(args[0]);
		url.setUserinfo(args[1], args[2]);
		WebdavResource resource = new WebdavResource(url);
		// The time in the name keeps repeated runs on one host from reusing a path.
		String path = "/slide/files/example-" + System.currentTimeMillis();
		resource.mkcolMethod(path);

		ACLManager manager = new ACLManager(resource, ACLManager.DEFAULT_SLIDE_USER_PREFIX, ACLManager.DEFAULT_SLIDE_GROUP_PREFIX);
		manager.grant(path, "/slide/users/john", EsupPermission.READ);
		manager.deny(path, "/slide/users/jane", EsupPermission.WRITE);
		manager.revoke(path, "/slide/users/john", EsupPermission.READ);
		// A null result means no inherited entry matched, so the comparison prints true or false.
		System.out.println("/slide/roles/user inherits write: "
				+ (manager.hasInheritedPermission(path, "/slide/roles/user", EsupPermission.WRITE, EsupPermission.GRANT) != null));
		System.out.println("/slide/users/jane is denied write here: "
				+ manager.hasNotInheritedPermission(path, "/slide/users/jane", EsupPermission.WRITE, EsupPermission.DENY));
		manager.listPermissions(path);
		manager.listNotInheritedPermissions(path);
		resource.close();
	}
}
