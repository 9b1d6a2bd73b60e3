package org.cyreto.portal.utils.webdav.acl.exception;

/**
 * Thrown when the ACL of a webdav resource can't be read.
 */
public class ReadAclException extends Exception {
}
