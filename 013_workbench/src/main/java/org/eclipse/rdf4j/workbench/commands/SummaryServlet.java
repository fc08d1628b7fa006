/*
 * Answers one summary row for the current repository. It asks the BrowseList helper for the
 * repository's contexts and its statement count, each limited by the same count budget. It then
 * writes a timed-out metadata flag for each that ran out and fills the row with the id,
 * description, directory path and the two counts.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * The repository at a glance: its id, title and location, and its numbers of statements and named graphs, each
 * counted within the count budget (null, with the timed-out metadata, when it ran out).
 */
public class SummaryServlet extends TransformationServlet {

	/**
	 * The helper belongs to this servlet and is shut down in destroy.
	 */
	private final BrowseList counts = new BrowseList(() -> repository);

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		BrowseList.ContextDiscovery graphs = counts.discoverContexts(repository, BrowseList.COUNT_BUDGET_MILLIS);
		BrowseList.StatementCounts statements = counts.statementCounts(repository, List.of(),
				BrowseList.COUNT_BUDGET_MILLIS);
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		builder.start("id", "description", "location", "size", "contexts");
		builder.link(List.of("info"));
		if (graphs.timedOut()) {
			builder.metadata(BrowseList.CONTEXT_DISCOVERY_TIMED_OUT, true);
		}
		if (statements.timedOut()) {
			builder.metadata(BrowseList.STATEMENT_COUNTS_TIMED_OUT, true);
		}
		// The directory is known only for a local manager; any other manager gives a null
		// location.
		String location = manager instanceof LocalRepositoryManager local
				? local.getRepositoryDir(info.getId()).getPath()
				: null;
		// The graph count is null unless discovery completed, so a partial list is never reported
		// as the total.
		builder.result(info.getId(), info.getDescription(), location, statements.values().get(BrowseList.REPOSITORY),
				graphs.complete() ? graphs.contexts().size() : null);
		builder.end();
	}

	@Override
	public void destroy() {
		counts.shutdown();
		super.destroy();
	}
}
