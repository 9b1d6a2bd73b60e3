package org.cyreto.portal.utils.webdav.acl.exception;

/**
 * Thrown when the ACL of a webdav resource can't be written.
 */
public class WriteAclException extends Exception {
}
