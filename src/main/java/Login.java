import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet("/Login")
public class Login extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Looks the id up in users; when it is a user, stores the id and the database settings of
	 * web.xml on a new session, the names the other servlets read, and sends the browser home.
	 * Otherwise no session is created and the login fails.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String id = request.getParameter("id");
		ServletContext context = getServletContext();
		String connection = context.getInitParameter("dburl");
		String conn_user = context.getInitParameter("dbuser");
		String conn_password = context.getInitParameter("dbpassword");
		try (Connection conn = DriverManager.getConnection(connection,conn_user,conn_password);
				PreparedStatement ps = conn.prepareStatement("select uid from users where uid = ?")) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if(rs.next())
				{
					// The session is created only after the id matches a row, so a refused login
					// sets no cookie.
					HttpSession session = request.getSession(true);
					session.setAttribute("id", id);
					session.setAttribute("dburl", connection);
					session.setAttribute("dbuser", conn_user);
					session.setAttribute("dbpassword", conn_password);
					response.sendRedirect("home.html");
					// Returning here keeps the failure page from being written after the redirect.
					return;
				}
			}
		}
		catch(Exception e) {
			// Any exception, including a database that cannot be reached, ends on the same failure
			// page as an unknown id.
			e.printStackTrace();
		}
		response.setContentType("text/html");
		response.getWriter().write("<h2>Login failed</h2><a href=\"index.html\">Try again</a>");
	}
}
