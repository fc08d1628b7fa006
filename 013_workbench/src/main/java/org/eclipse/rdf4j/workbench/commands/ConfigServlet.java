/*
 * Serves a repository's configuration as pretty-printed Turtle for an editor, and stores edited
 * Turtle that is posted back. The GET path loads the configuration and gets a model, either as the
 * remote manager's public model or by exporting and redacting locally, then hands the text to
 * writeEditor. doPost requires exactly one configuration and one action and parses the Turtle. A
 * local manager first has secrets restored from the persisted configuration and the model
 * validated before saving, while a remote manager receives the parsed model directly. Failures
 * redisplay the submitted text with an error and a status code, except authorization failures,
 * which propagateUnauthorized rethrows so they escape this handling.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.http.protocol.UnauthorizedException;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.config.RepositoryConfigSecrets;
import org.eclipse.rdf4j.repository.config.RepositoryConfigUtil;
import org.eclipse.rdf4j.repository.manager.RemoteRepositoryManager;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.RioSetting;
import org.eclipse.rdf4j.rio.WriterConfig;
import org.eclipse.rdf4j.rio.helpers.BasicWriterSettings;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Shows and edits a repository's raw configuration, with secrets redacted.
 */
public class ConfigServlet extends TransformationServlet {

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		// A null configuration means the repository does not exist, so the response is 404 with an
		// empty editor and no reference configuration.
		final RepositoryConfig config = manager.getRepositoryConfig(info.getId());
		if (config == null) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			writeEditor(req, resp, "", "No such repository: " + info.getId(), null);
			return;
		}
		// The remote manager's public model is used as returned. Only the local path exports into
		// an empty model and redacts it here.
		final Model graph = manager instanceof RemoteRepositoryManager remoteManager
				? remoteManager.getPublicRepositoryConfigModel(info.getId())
				: new LinkedHashModel();
		if (!(manager instanceof RemoteRepositoryManager)) {
			config.export(graph);
			RepositoryConfigSecrets.redact(graph);
		}

		final StringWriter turtle = new StringWriter();
		final WriterConfig writerConfig = new WriterConfig();
		// Pretty printing with inlined blank nodes keeps nested configuration blocks readable in
		// the editor.
		writerConfig.set(BasicWriterSettings.PRETTY_PRINT, true);
		writerConfig.set(BasicWriterSettings.INLINE_BLANK_NODES, true);
		Rio.write(graph, turtle, RDFFormat.TURTLE, writerConfig);
		writeEditor(req, resp, turtle.toString(), null, config);
	}

	@Override
	protected void doPost(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		final String[] submitted = req.getParameterValues("configuration");
		// The last submitted value is kept even when several arrive, so the error page can echo
		// the user's text. It is "" when none was sent.
		final String submittedTurtle = submitted != null && submitted.length != 0
				&& submitted[submitted.length - 1] != null ? submitted[submitted.length - 1] : "";
		try {
			// These checks throw inside the try, so an invalid request becomes a 400 response with
			// the editor redisplayed rather than an unhandled error.
			if (submitted == null || submitted.length != 1) {
				throw new RepositoryConfigException("Submit exactly one Turtle configuration.");
			}
			final String[] action = req.getParameterValues("action");
			if (action == null || action.length != 1
					|| !"save".equals(action[0]) && !"save-and-restart".equals(action[0])) {
				throw new RepositoryConfigException("Choose Save or Save and restart.");
			}
			// Parsing comes before the existence check, so malformed Turtle is reported as a parse
			// error even for a missing repository.
			final Model graph = Rio.parse(new StringReader(submittedTurtle), "tag:rdf4j.org,2023:config/",
					RDFFormat.TURTLE);
			if (!manager.hasRepositoryConfig(info.getId())) {
				throw new RepositoryConfigException("No such repository: " + info.getId());
			}
			// "save-and-restart" goes through updateRepositoryConfig and plain "save" through
			// addRepositoryConfig, on both manager kinds.
			final boolean restart = "save-and-restart".equals(action[0]);
			if (manager instanceof RemoteRepositoryManager remoteManager) {
				remoteManager.updateRepositoryConfigModel(info.getId(), graph, restart);
			} else {
				// The persisted configuration is passed to restore, so values redacted by service
				// can be filled back in before the model is validated into a RepositoryConfig.
				RepositoryConfigSecrets.restore(graph, info.getId(), manager.getRepositoryConfig(info.getId()));
				final RepositoryConfig config = RepositoryConfigUtil.validateRepositoryConfig(graph, info.getId());
				if (restart) {
					manager.updateRepositoryConfig(config);
				} else {
					manager.addRepositoryConfig(config);
				}
			}
		} catch (Exception exc) {
			// This runs before any status is set, so authorization failures leave this method
			// unchanged.
			propagateUnauthorized(exc);
			// Client-side problems (bad config, bad Turtle, illegal arguments) give 400; anything
			// else gives 500.
			resp.setStatus(exc instanceof RepositoryConfigException || exc instanceof RDFParseException
					|| exc instanceof IllegalArgumentException
							? HttpServletResponse.SC_BAD_REQUEST
							: HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// The persisted configuration is reloaded only as a reference for the editor. Its own
			// failure is logged and the editor still renders with a null reference, unless that
			// failure is an authorization failure.
			RepositoryConfig persisted = null;
			try {
				persisted = manager.getRepositoryConfig(info.getId());
			} catch (Exception referenceFailure) {
				propagateUnauthorized(referenceFailure);
				log.debug("Could not load the persisted configuration reference", referenceFailure);
			}
			writeEditor(req, resp, submittedTurtle, CreateServlet.failureMessage(exc), persisted);
			return;
		}
		// This is reached only when no exception occurred.
		writeDone(req, resp, "config");
	}

	/**
	 * Writes a single result row: the editor text, the error message (null on success) and a JSON
	 * description of the persisted configuration.
	 */
	private void writeEditor(WorkbenchRequest req, HttpServletResponse resp, String configuration, String error,
			RepositoryConfig config) throws Exception {
		String referenceJson;
		try {
			referenceJson = ConfigReference.describe(config).toJson();
		} catch (Exception referenceFailure) {
			// An authorization failure is rethrown. Any other reference failure degrades to an
			// unavailable reference.
			propagateUnauthorized(referenceFailure);
			log.debug("Could not describe the persisted configuration", referenceFailure);
			// Fallback reference JSON with no groups and the unavailable flag set, so the page
			// still renders.
			referenceJson = "{\"groups\":[],\"unavailable\":true}";
		}
		final TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		builder.start("configuration", "error-message", "config-reference");
		builder.link(List.of("info"));
		builder.result(configuration, error, referenceJson);
		builder.end();
	}

	/**
	 * Walks the cause chain and rethrows the original, outermost exception if any cause is an
	 * UnauthorizedException; otherwise it returns normally. The identity-based visited set stops
	 * the loop on cyclic cause chains.
	 */
	private static void propagateUnauthorized(Exception failure) throws Exception {
		final Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		Throwable cause = failure;
		while (cause != null && visited.add(cause)) {
			if (cause instanceof UnauthorizedException) {
				throw failure;
			}
			cause = cause.getCause();
		}
	}
}
