/*
 * Loads the application configuration when the servlet starts, shuts it down when the servlet is
 * destroyed, and answers every GET or POST by redirecting the browser to start.jsp.
 */
package biz.lanrevik.chat.web.external.websocket;

import biz.lanrevik.sdk.configuration.ConfigurationLoader;
import biz.lanrevik.sdk.log.LoggerStd;
import biz.lanrevik.sdk.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WellcomeServlet extends HttpServlet{
	private static final long serialVersionUID = -3459487251530090110L;

	public void init() throws ServletException {
		// Load configuration information
		try {
			// Fills the shared Configuration from the configuration source before apply() acts on
			// the loaded values.
			ConfigurationLoader.load(Configuration.getInstance());
			Configuration.getInstance().apply();
		} catch (Throwable e) {
			LoggerStd.logFatal("Unable to initialice system. Check configuration file.");
			LoggerStd.logFatal(StringUtil.toString(e));
		}

		// Failures are only logged, so the servlet still starts even when the configuration did
		// not load.
		super.init();
	}

	public void destroy() {
		super.destroy();
		Configuration.getInstance().shutdown();
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		// GET is handled exactly like POST, so both end in the same redirect.
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		response.sendRedirect("start.jsp");
	}
}
