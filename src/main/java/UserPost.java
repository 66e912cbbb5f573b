/*
 * Lists the text and time of posts whose uid equals the user_name request parameter, newest first,
 * as an HTML table. doPost reads the database URL, user and password from the existing session and
 * opens a connection for the request. Each value passes through escapeHtml before it joins one
 * string written at the end. Errors are rethrown as ServletException, and doGet only echoes the
 * context path.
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

@WebServlet("/UserPost")
public class UserPost extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Maps <, >, &, double and single quotes to entity references and keeps other characters, so
	 * "x" becomes &quot;x&quot;; null in gives null out.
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
		// getSession(false) creates no session, so the attributes must already be set there by an
		// earlier request.
		String id = (String)request.getSession(false).getAttribute("id");
		String connection = (String)request.getSession(false).getAttribute("dburl");
		String conn_user = (String)request.getSession(false).getAttribute("dbuser");
		String conn_password = (String)request.getSession(false).getAttribute("dbpassword");
		// user_name is bound as post.uid, so it must hold a user id; a missing parameter binds
		// null, and uid = null matches no rows.
		String user =  request.getParameter("user_name");
		try {
			try (Connection conn = DriverManager.getConnection(connection,conn_user,conn_password);
					Statement stmt = conn.createStatement()) {
				PrintWriter out = response.getWriter();
				String s = "";
				s=s+"<table width=80% border=1>";
				s=s+"</tr>";
				s=s+"</table>";
				PreparedStatement ps1 = conn.prepareStatement("select post.text,post_time,postid from post where post.uid = ? order by post_time desc");
				ps1.setString(1, user);
				ResultSet rs1 = ps1.executeQuery();
				response.setContentType("text/html");
				s=s+"<table width=80% border=1>";
				while(rs1.next())
				{
					s=s+"<tr><td>"+escapeHtml(rs1.getString(1))+"</td><td>"+escapeHtml(rs1.getString(2))+ "</td></tr>";	
				}
				s=s+"</table>";
				rs1.close();
				out.write(s);
			}
		}
		catch(Exception e) {
			throw new ServletException(e);
		}
	}
}
