/*
 * Shows the session user a feed of posts by the users they follow, newest first, as an HTML table.
 * doPost takes the user id and database settings from the existing session and opens a connection
 * for the request. It runs one join query, escapes each column and writes the whole table in one
 * call at the end. Any failure becomes a ServletException, and doGet only echoes the context path.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/UserFollow")
public class UserFollow extends HttpServlet {
	private static final long serialVersionUID = 1L;		
	/**
	 * Replaces <, >, &, double and single quotes with entity references and copies every other
	 * character, so a<b&c becomes a&lt;b&amp;c; a null column gives null, which the concatenation
	 * prints as null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.getWriter().append("Served at: ").append(request.getContextPath());
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// getSession(false) never creates a session, so an earlier step must already have stored
		// id, dburl, dbuser and dbpassword in it.
		String id = (String)request.getSession(false).getAttribute("id");
		String connection = (String)request.getSession(false).getAttribute("dburl");
		String conn_user = (String)request.getSession(false).getAttribute("dbuser");
		String conn_password = (String)request.getSession(false).getAttribute("dbpassword");
		try {
			try (Connection conn = DriverManager.getConnection(connection,conn_user,conn_password);
					Statement stmt = conn.createStatement()) {
				PrintWriter out = response.getWriter();
				// follows.uid1 is the viewer and uid2 the followed author; uid2 is matched to both
				// post.uid and users.uid to attach the author's name to each post.
				PreparedStatement ps = conn.prepareStatement("select users.name,post.text,post_time from post,follows,users where post.uid = follows.uid2 and follows.uid1=? and follows.uid2=users.uid order by post_time desc");
				ps.setString(1, id);
				ResultSet rs = ps.executeQuery();
				response.setContentType("text/html");
				String s = "";
				s=s+"</table>";
				s=s+"<table width=80% border=1>";
				while(rs.next())
				{
					s=s+"<tr>";
					s=s+"<td>"+escapeHtml(rs.getString(1))+"</td>";
					s=s+"<td>"+escapeHtml(rs.getString(2))+"</td>";
					s=s+"<td>"+escapeHtml(rs.getString(3))+"</td>";
					s=s+"</tr>";
				}
				s=s+"</table>";
				rs.close();
				out.write(s);
			}
		}
		catch(Exception e) {
			throw new ServletException(e);
		}
	}
}
