package org.eclipse.rdf4j.workbench.base;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.rdf4j.common.app.AppConfiguration;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.manager.RepositoryInfo;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.helpers.BasicParserSettings;
import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchPageProtocol;
import org.eclipse.rdf4j.workbench.util.WorkbenchPageResultWriter;
import org.eclipse.rdf4j.workbench.util.WorkbenchQueryProtocol;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A workbench page of one repository: the proxy hands it the repository, its manager and its info, then each request
 * comes in as a {@link WorkbenchRequest} and the page answers with page data (NDJSON) through
 * {@link #getTupleResultBuilder}. GET and HEAD go to {@link #service(WorkbenchRequest, HttpServletResponse)}, POST to
 * {@link #doPost(WorkbenchRequest, HttpServletResponse)}.
 */
public abstract class TransformationServlet extends HttpServlet {

	/** Parser settings for values that the workbench reads back: no datatype checks. */
	protected static final ParserConfig NON_VERIFYING_PARSER_CONFIG = new ParserConfig();

	static {
		NON_VERIFYING_PARSER_CONFIG.set(BasicParserSettings.VERIFY_DATATYPE_VALUES, false);
		NON_VERIFYING_PARSER_CONFIG.set(BasicParserSettings.FAIL_ON_UNKNOWN_DATATYPES, false);
	}

	protected final Logger log = LoggerFactory.getLogger(getClass());

	protected Repository repository;

	protected RepositoryManager manager;

	protected RepositoryInfo info;

	protected ServletConfig config;

	protected AppConfiguration appConfig;

	/** Binds the page to a repository (null repository and info for the server-wide pages). */
	public void setRepository(RepositoryManager manager, RepositoryInfo info, Repository repository) {
		this.manager = manager;
		this.info = info;
		this.repository = repository;
	}

	public void setAppConfig(AppConfiguration appConfig) {
		this.appConfig = appConfig;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		this.config = config;
		super.init(config);
	}

	/** The parameters that the page remembers in cookies of the same name. */
	public String[] getCookieNames() {
		return new String[0];
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		WorkbenchRequest request = new WorkbenchRequest(req, getCookieNames());
		WorkbenchQueryProtocol.configure(req);
		WorkbenchPageProtocol.configureDynamicPageResponse(resp);
		try {
			if ("POST".equals(req.getMethod())) {
				doPost(request, resp);
			} else if ("GET".equals(req.getMethod()) || "HEAD".equals(req.getMethod())) {
				service(request, resp);
			} else {
				resp.setHeader("Allow", "GET, HEAD, POST");
				resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			}
		} catch (BadRequestException e) {
			fail(req, resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Page data learns of any failure from an error record; other requests get the container's error page.
			if (WorkbenchPageProtocol.requestsPageData(req)) {
				log.warn("Workbench page failed", e);
				fail(req, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage(), e);
			} else if (e instanceof RuntimeException runtime) {
				throw runtime;
			} else {
				throw e instanceof ServletException servlet ? servlet : new ServletException(e);
			}
		}
	}

	/** Answers a GET. */
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		resp.setHeader("Allow", "POST");
		resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/** Answers a POST; a page that changes nothing answers it as a GET. */
	protected void doPost(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		service(req, resp);
	}

	/**
	 * Opens the page-data stream of this response: the v2 compact rows when the client negotiated them, else v1.
	 */
	protected TupleResultBuilder getTupleResultBuilder(HttpServletRequest req, HttpServletResponse resp,
			OutputStream out) throws IOException {
		resp.setContentType(WorkbenchQueryProtocol.contentType(req));
		WorkbenchPageResultWriter writer = new WorkbenchPageResultWriter(out, WorkbenchQueryProtocol.version(req) == 2);
		req.setAttribute(WorkbenchPageProtocol.PAGE_RESULT_WRITER_ATTRIBUTE, writer);
		if (req.getAttribute(WorkbenchPageProtocol.PAGE_VIEW_ID_ATTRIBUTE) instanceof String view) {
			writer.view(view);
		}
		return new TupleResultBuilder(writer, SimpleValueFactory.getInstance());
	}

	/** Reports a completed write: the header, and page metadata naming the page to show next. */
	protected void writeDone(WorkbenchRequest req, HttpServletResponse resp, String location) throws Exception {
		resp.setHeader(WorkbenchPageProtocol.WRITE_RESULT_HEADER, WorkbenchPageProtocol.WRITE_DONE);
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		builder.metadata(WorkbenchPageProtocol.WRITE_RESULT_METADATA, WorkbenchPageProtocol.WRITE_DONE);
		builder.metadata(WorkbenchPageProtocol.WRITE_LOCATION_METADATA, location);
		builder.start();
		builder.end();
	}

	/**
	 * Answers a failure: page data gets an error record with the message, after what the page has written; other
	 * requests an error page.
	 */
	private void fail(HttpServletRequest req, HttpServletResponse resp, int status, String message, Exception cause)
			throws IOException {
		log.debug(message, cause);
		Object writer = req.getAttribute(WorkbenchPageProtocol.PAGE_RESULT_WRITER_ATTRIBUTE);
		if (!(writer instanceof WorkbenchPageResultWriter) && !WorkbenchPageProtocol.requestsPageData(req)) {
			if (!resp.isCommitted()) {
				resp.resetBuffer();
				resp.sendError(status, message);
			}
			return;
		}
		if (!resp.isCommitted()) {
			resp.setStatus(status);
		}
		if (!(writer instanceof WorkbenchPageResultWriter)) {
			getTupleResultBuilder(req, resp, resp.getOutputStream()).start();
			writer = req.getAttribute(WorkbenchPageProtocol.PAGE_RESULT_WRITER_ATTRIBUTE);
		}
		((WorkbenchPageResultWriter) writer).error(status, message == null ? "Workbench request failed" : message);
	}
}
