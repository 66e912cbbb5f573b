/*
 * Lets the session user write a post over two POSTs. A POST without ptext returns a form that
 * posts ptext back to this servlet. That second POST inserts a row into post and returns a success
 * heading. The author id and connection settings come from the existing session, while the row
 * takes the next value of the sequence posti and the current time. Insert failures become
 * ServletException, and doGet only echoes the context path.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/WritePost")
public class WritePost extends HttpServlet {
	private static final long serialVersionUID = 1L;
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.getWriter().append("Served at: ").append(request.getContextPath());
	}
	/**
	 * Wraps the current clock milliseconds in a java.sql.Timestamp, so the stored value keeps the
	 * time of day and not only the date.
	 */
	private static java.sql.Timestamp getCurrentTimeStamp() {
		java.util.Date today = new java.util.Date();
		return new java.sql.Timestamp(today.getTime());
	}
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// getSession(false) creates no session, so these four attributes must already be stored by
		// an earlier step.
		String id = (String)request.getSession(false).getAttribute("id");
		String connection = (String)request.getSession(false).getAttribute("dburl");
		String conn_user = (String)request.getSession(false).getAttribute("dbuser");
		String conn_password = (String)request.getSession(false).getAttribute("dbpassword");
		PrintWriter out = response.getWriter();
		String s = "";
		// A POST without ptext shows the form; the form's POST with ptext saves the post.
		if(request.getParameter("ptext")==null)
		{
			try {
				s=s+"<form action=\"WritePost\" method=\"POST\">";
				s=s+"Enter your post text:  <input type=\"text\" name = \"ptext\">";
				s=s+"<br>";
				s=s+"<input type=\"submit\" value = \"Submit\">";
				s=s+"</form>";
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else
		{	
			try {
				try (Connection conn = DriverManager.getConnection(connection,conn_user,conn_password);
						Statement stmt = conn.createStatement()) {
					String ptext =  request.getParameter("ptext");	
					// The values are positional (sequence value, author id, time, text), so the
					// post table's column order must match this order.
					PreparedStatement ps = conn.prepareStatement("insert into post values (nextval('posti'), ?, ?, ?)");
					ps.setString(1,  id);
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());  // Today's date
					ps.setTimestamp(2,getCurrentTimeStamp());
					ps.setString(3,  ptext);
					ps.executeUpdate();
					s="";
					s=s+"<h2>Successfully Posted!!!</h2>";
				}
			}
			catch(Exception e) {
				throw new ServletException(e);
			}
		}
		// Both branches end here; an empty ptext string still takes the insert branch, since only
		// a null parameter shows the form.
		out.write(s);	
	}
}
