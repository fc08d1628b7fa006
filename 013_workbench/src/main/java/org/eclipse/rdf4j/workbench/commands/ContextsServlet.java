/*
 * Lists named graphs in two steps. It first discovers the contexts within the browse budget and
 * keeps those matching the filter. Then, only on request, it counts their statements within a
 * separate count budget. Discovery running out of time fails the request, while counting running
 * out of time only sets a metadata flag next to the partial sizes.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.exceptions.OperationTimedOutException;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Lists the repository's named graphs, by name, whose shown name holds the {@code filter}; with
 * {@code counts=true} each with its number of statements, counted within the count budget.
 */
public class ContextsServlet extends TransformationServlet {

	/**
	 * The suppliers read the repository field only when called, so they see the repository bound
	 * after construction.
	 */
	private final BrowseList listing = BrowseList.forPageOperations(() -> repository);

	private final BrowseList counts = new BrowseList(() -> repository);

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		String filter = BrowseList.filter(req);
		BrowseList.ContextDiscovery discovery = listing.discoverContexts(repository, BrowseList.BROWSE_BUDGET_MILLIS);
		if (discovery.timedOut()) {
			throw new OperationTimedOutException(BrowseList.timedOutMessage("Listing named graphs"));
		}
		List<Resource> contexts = discovery.contexts().stream().filter(BrowseList.matching(filter)).toList();
		// Without a counts request no counting runs, and every row gets a null size.
		BrowseList.StatementCounts sizes = BrowseList.countsRequested(req)
				? counts.statementCounts(repository, contexts, BrowseList.COUNT_BUDGET_MILLIS)
				: null;
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		builder.repositoryOrigins(discovery.origins());
		builder.start("context", "size");
		builder.link(List.of("info"));
		BrowseList.echoFilter(builder, filter);
		// This tells the page whether discovery saw every context or stopped short.
		builder.metadata(BrowseList.CONTEXT_DISCOVERY_COMPLETE, discovery.complete());
		if (sizes != null && sizes.timedOut()) {
			builder.metadata(BrowseList.STATEMENT_COUNTS_TIMED_OUT, true);
		}
		for (Resource context : contexts) {
			builder.result(context, sizes == null ? null : sizes.values().get(BrowseList.key(context)));
		}
		builder.end();
	}

	@Override
	public void destroy() {
		// Both lists are shut down before the servlet itself is destroyed.
		listing.shutdown();
		counts.shutdown();
		super.destroy();
	}
}
