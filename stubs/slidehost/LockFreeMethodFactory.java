/*
 * Part of the stand-in host of stubs/, not of the library: Slide 2.1 was built against
 * commons-transaction 1.0, in which MultiLevelLock.release returns void. The 1.1 jar that Maven
 * Central serves returns boolean, so every method's releaseGlobalLock() fails with
 * NoSuchMethodError. That global lock is only taken in "sequential-mode", which this host leaves
 * off, so these methods release nothing.
 */
package slidehost;

import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.webdav.WebdavMethod;
import org.apache.slide.webdav.WebdavServletConfig;
import org.apache.slide.webdav.method.*;

/**
 * Slide's default method factory, with an empty releaseGlobalLock() in the common methods.
 */
public class LockFreeMethodFactory extends DefaultMethodFactory {

	/** Token of the namespace the methods act on */
	private NamespaceAccessToken token;

	/** Configuration of the servlet */
	private WebdavServletConfig config;

	protected void setConfig(WebdavServletConfig config) {
		super.setConfig(config);
		this.config = config;
		this.token = (NamespaceAccessToken) config.getServletContext().getAttribute("org.apache.slide.NamespaceAccessToken");
	}

	public WebdavMethod createMethod(String name) {
		if ("GET".equals(name)) return new GetMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("HEAD".equals(name)) return new HeadMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("OPTIONS".equals(name)) return new OptionsMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("PROPFIND".equals(name)) return new PropFindMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("PROPPATCH".equals(name)) return new PropPatchMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("PUT".equals(name)) return new PutMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("MKCOL".equals(name)) return new MkcolMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("DELETE".equals(name)) return new DeleteMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("COPY".equals(name)) return new CopyMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("MOVE".equals(name)) return new MoveMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("LOCK".equals(name)) return new LockMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("UNLOCK".equals(name)) return new UnlockMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("ACL".equals(name)) return new AclMethod(token, config) { protected void releaseGlobalLock() {} };
		if ("REPORT".equals(name)) return new ReportMethod(token, config) { protected void releaseGlobalLock() {} };
		return super.createMethod(name);
	}
}
