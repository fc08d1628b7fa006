/*
 * Stores and lists saved queries in one properties file in the data directory, keyed by owner,
 * repository id and name joined with tabs. GET loads the file and answers each key that starts
 * with the current owner's and repository's prefix, cut down to the name. POST checks the name,
 * query and action, then under a shared static lock reloads the file, changes one key and rewrites
 * the whole file.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;
import org.eclipse.rdf4j.workbench.util.SavedQueryIdentity;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * The queries that a user saved for this repository, kept in {@code saved-queries.properties} in the workbench's data
 * directory under the user's saved-query owner. POST {@code action=save} with {@code name} and {@code query} saves
 * one (replacing one of the same name), {@code action=delete} with {@code name} removes it.
 */
public class SavedQueriesServlet extends TransformationServlet {

	private static final String FILE = "saved-queries.properties";

	/**
	 * One lock for all instances guards the reload, change and rewrite in doPost; load takes it
	 * too, which is re-entrant when called from there.
	 */
	private static final Object LOCK = new Object();

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		// An empty name gives the prefix owner, tab, repository id, tab, so other owners' or
		// repositories' keys don't match.
		String prefix = key(req, "");
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		builder.start("name", "query", "owner");
		builder.link(List.of("info"));
		Properties saved = load();
		for (String key : new TreeSet<>(saved.stringPropertyNames())) {
			if (key.startsWith(prefix)) {
				// Example: the key u1, tab, repo1, tab, my q yields the name "my q"; the owner
				// column is the same display name on every row.
				builder.result(key.substring(prefix.length()), saved.getProperty(key),
						SavedQueryIdentity.displayName(SavedQueryIdentity.owner(req, appConfig)));
			}
		}
		builder.end();
	}

	@Override
	protected void doPost(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		String action = req.getParameter("action");
		String name = req.getParameter("name");
		// The name is checked before the action, so a request with an unknown action and no name
		// gets the name error.
		if (name == null || name.isBlank() || name.indexOf('\t') >= 0) {
			throw new BadRequestException("A query name without tabs is required");
		}
		String query = req.getParameter("query");
		if ("save".equals(action) && (query == null || query.isBlank())) {
			throw new BadRequestException("A query is required");
		}
		if (!"save".equals(action) && !"delete".equals(action)) {
			throw new BadRequestException("Choose save or delete");
		}
		synchronized (LOCK) {
			Properties saved = load();
			if ("save".equals(action)) {
				// The name is trimmed but the query is stored exactly as posted.
				saved.setProperty(key(req, name.trim()), query);
			} else {
				saved.remove(key(req, name.trim()));
			}
			// The file is truncated and rewritten in full while the lock is still held.
			try (OutputStream out = Files.newOutputStream(file())) {
				saved.store(out, null);
			}
		}
		writeDone(req, resp, "saved-queries");
	}

	private String key(WorkbenchRequest req, String name) {
		return SavedQueryIdentity.owner(req, appConfig) + "\t" + info.getId() + "\t" + name;
	}

	private Properties load() throws IOException {
		Properties saved = new Properties();
		synchronized (LOCK) {
			// A missing file counts as no saved queries.
			if (Files.exists(file())) {
				try (InputStream in = Files.newInputStream(file())) {
					saved.load(in);
				}
			}
		}
		return saved;
	}

	private Path file() {
		return appConfig.getDataDir().toPath().resolve(FILE);
	}
}
