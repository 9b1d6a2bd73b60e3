/*
 * Stand-in host for the tests, the example and the README, not part of the library: it runs the
 * real Jakarta Slide 2.1 WebDAV servlet, from Maven Central's jars, in an embedded Jetty on
 * 127.0.0.1, with the domain of stubs/Domain.xml. Slide checks no passwords, so Jetty asks for
 * them (BASIC): each user of that domain logs in with its own name as password.
 */
package slidehost;

import java.net.InetSocketAddress;

import org.apache.slide.webdav.WebdavServlet;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;

/**
 * Starts the Slide host.
 */
public class SlideHost {

	/** Users of stubs/Domain.xml */
	public static final String[] USERS = { "root", "john", "jane" };

	/**
	 * Start the host; Slide keeps one domain a JVM, so call this once.
	 * @param port the port, 0 for any free one
	 * @return the URL of the host, such as http://127.0.0.1:8080/slide/
	 */
	public static String start(int port) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY | ServletContextHandler.SESSIONS);
		context.setContextPath("/slide");
		context.setResourceBase("stubs");
		ServletHolder slide = context.addServlet(WebdavServlet.class, "/");
		slide.setInitParameter("domain", "/Domain.xml");
		slide.setInitParameter("namespace", "slide");
		slide.setInitParameter("method-factory", LockFreeMethodFactory.class.getName());
		slide.setInitOrder(0);

		UserStore users = new UserStore();
		for (int i = 0; i < USERS.length; i++)
			users.addUser(USERS[i], Credential.getCredential(USERS[i]), new String[] { "user" });
		HashLoginService login = new HashLoginService("slide");
		login.setUserStore(users);
		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
		constraint.setAuthenticate(true);
		ConstraintMapping everyPath = new ConstraintMapping();
		everyPath.setConstraint(constraint);
		everyPath.setPathSpec("/*");
		ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
		security.setLoginService(login);
		security.setAuthenticator(new BasicAuthenticator());
		security.addConstraintMapping(everyPath);

		server.setHandler(context);
		server.start();
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/slide/";
	}

	/**
	 * Start the host at the port given as first argument and print its URL.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(start(Integer.parseInt(args[0])));
	}
}
