import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the application in an embedded Jetty as mvn jetty:run deploys it (annotations and
 * web.xml), on the test database microblog_test, and drives it over HTTP like a browser.
 */
public class AppTest {
	static final String DBURL = "jdbc:postgresql://localhost:5432/microblog_test";
	static Server server;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(0);
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/classes/.*");
		server.setHandler(context);
		server.start();
		// web.xml's parameters are read while the context starts; then point it at the test database.
		context.setInitParameter("dburl", DBURL);
		base = "http://localhost:" + server.getURI().getPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void freshSchema() throws Exception {
		sql("drop schema public cascade; create schema public;" + new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql"))));
	}

	static void sql(String statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(DBURL, "postgres", ""); Statement stmt = conn.createStatement()) {
			stmt.execute(statements);
		}
	}

	static HttpClient browser() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	static HttpResponse<String> send(HttpClient client, String path, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void getOnEachServletAnswersServedAt() throws Exception {
		for (String servlet : new String[] {"WritePost", "UserPost", "UserFollow"}) {
			assertEquals("Served at: ", send(browser(), servlet, null).body());
		}
	}
}
