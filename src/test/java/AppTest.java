/*
 * Runs the web application in an embedded Jetty server on a free port, points it at a test
 * database and acts as a browser over HTTP, checking both the responses and the rows left in the
 * database. Before each test the public schema is rebuilt from schema.sql with three users, one
 * follow and three posts. Each client keeps its own cookies, so a client acts as a user only after
 * login has run on it.
 */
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
		// Port 0 lets the system choose a free port, and the port actually bound is read back when
		// base is built.
		server = new Server(0);
		// Annotation scanning is placed before the Jetty web.xml step so that servlets declared
		// with @WebServlet, such as Login, are registered.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Only container classpath entries whose path contains /classes/ are scanned for
		// annotations.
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
		try (Connection conn = DriverManager.getConnection(DBURL, "postgres", ""); Statement stmt = conn.createStatement()) {
			// Dropping the schema with cascade removes every object in it, so each test starts
			// from the same rows whatever earlier tests wrote.
			stmt.execute("drop schema public cascade; create schema public;" + new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")))
				+ "insert into users values ('ann', 'Ann'), ('bob', 'Bob'), ('cat', 'Cat'); insert into follows values ('ann', 'bob');"
				+ "insert into post values (nextval('posti'), 'bob', '2026-01-01 10:00', 'old'), (nextval('posti'), 'bob', '2026-01-02 10:00', '<b>new</b>'),"
				+ " (nextval('posti'), 'cat', '2026-01-03 10:00', 'by cat');");
		}
	}

	/** The rows of a query, columns joined by '|', rows by ';'. */
	static String rows(String select) throws Exception {
		try (Connection conn = DriverManager.getConnection(DBURL, "postgres", ""); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(select)) {
			String s = "";
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// For two rows of two columns this yields "a|b;c|d;", and a count query on the
					// seed data yields "3;".
					s = s + (i > 1 ? "|" : "") + rs.getString(i);
				}
				s = s + ";";
			}
			return s;
		}
	}

	static HttpClient login(String id) throws Exception {
		HttpClient client = browser();
		// A known id makes Login answer with a 302 redirect, and the session cookie it sets stays
		// in this client's CookieManager for later sends.
		assertEquals(302, send(client, "Login", "id=" + id).statusCode());
		return client;
	}

	static HttpClient browser() {
		// A new CookieManager per client means no two clients share a session.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	static HttpResponse<String> send(HttpClient client, String path, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		// A null form sends a GET, while any other form, even an empty one, is sent as a
		// url-encoded POST.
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

	@Test
	public void writePostShowsFormOrSavesPerRequest() throws Exception {
		HttpClient ann = login("ann"), cat = login("cat");
		assertTrue(send(ann, "WritePost", "").body().contains("name = \"ptext\""));
		assertTrue(send(cat, "WritePost", "").body().contains("name = \"ptext\""));
		// The form decodes %26 to an ampersand and + to a space, so the stored text is "a & b".
		assertEquals("<h2>Successfully Posted!!!</h2>", send(ann, "WritePost", "ptext=a+%26+b").body());
		// The third column checks that post_time was set within the last minute, and PostgreSQL
		// returns that boolean as "t".
		assertEquals("ann|a & b|t;", rows("select uid, text, post_time > now() - interval '1 minute' from post where postid > 3"));
	}

	@Test
	public void userPostListsThatUsersPostsNewestFirstEscaped() throws Exception {
		String body = send(login("ann"), "UserPost", "user_name=bob").body();
		// Bob's markup comes back escaped, and his newer post is listed before the older one.
		assertTrue(body, body.contains("<tr><td>&lt;b&gt;new&lt;/b&gt;</td><td>2026-01-02 10:00:00</td></tr><tr><td>old</td>"));
		assertFalse(body.contains("by cat"));
	}

	@Test
	public void userFollowListsFollowedUsersPostsNewestFirstWithName() throws Exception {
		String body = send(login("ann"), "UserFollow", "").body();
		// Ann follows only bob, so only bob's posts appear, each with his name.
		assertTrue(body, body.contains("<tr><td>Bob</td><td>&lt;b&gt;new&lt;/b&gt;</td><td>2026-01-02 10:00:00</td></tr><tr><td>Bob</td><td>old</td>"));
		assertFalse(body.contains("by cat"));
	}

	@Test
	public void unknownIdIsRefusedAndAJobWithoutSessionRunsNoSql() throws Exception {
		HttpClient client = browser();
		HttpResponse<String> refused = send(client, "Login", "id=nobody");
		assertTrue(refused.body().contains("Login failed"));
		// No Set-Cookie header means the failed login created no session.
		assertFalse(refused.headers().firstValue("Set-Cookie").isPresent());
		// Without a session WritePost answers 500, and the unchanged count shows no row was
		// written.
		assertEquals(500, send(client, "WritePost", "ptext=x").statusCode());
		assertEquals("3;", rows("select count(*) from post"));
	}

	@Test
	public void emptyFeedIsHtml() throws Exception {
		// Cat follows nobody, yet the response is still typed as HTML.
		assertTrue(send(login("cat"), "UserFollow", "").headers().firstValue("Content-Type").get().startsWith("text/html"));
	}
}
