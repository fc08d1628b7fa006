/*
 * Answers the namespace table as page data and declares namespaces on POST. GET reads the
 * configured prefix map from the loaded workbench policy and writes those pairs first. It then
 * adds each repository namespace whose prefix the policy does not define, so a policy entry hides
 * a repository entry with the same prefix. POST checks the two parameters, writes the trimmed pair
 * through a repository connection and answers the done result for the namespaces page.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.common.iteration.Iterations;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicyLoader;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Lists the namespaces of the workbench policy, then the repository's namespaces of other prefixes; POST of
 * {@code prefix} and {@code namespace} declares one in the repository.
 */
public class NamespacesServlet extends TransformationServlet {

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		Map<String, String> configured = WorkbenchPolicyLoader.getPolicy(config.getServletContext(), appConfig)
				.getConfiguredNamespaces();
		// The connection covers only the listing; end is written after it has closed.
		try (RepositoryConnection conn = repository.getConnection()) {
			builder.start("prefix", "namespace");
			builder.link(List.of("info"));
			// Policy namespaces are written in the map's iteration order, whether or not the
			// repository declares them.
			for (Map.Entry<String, String> namespace : configured.entrySet()) {
				builder.result(namespace.getKey(), namespace.getValue());
			}
			// Example: the policy has ex and the repository has ex and foaf, so ex comes from the
			// policy and only foaf from the repository.
			for (Namespace namespace : Iterations.asList(conn.getNamespaces())) {
				if (!configured.containsKey(namespace.getPrefix())) {
					builder.result(namespace.getPrefix(), namespace.getName());
				}
			}
		}
		builder.end();
	}

	@Override
	protected void doPost(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		String prefix = req.getParameter("prefix");
		String namespace = req.getParameter("namespace");
		// Only a null prefix is refused, so a blank prefix trims to the empty (default) prefix; a
		// blank namespace is refused.
		if (prefix == null || namespace == null || namespace.isBlank()) {
			throw new BadRequestException("A prefix and a namespace are required");
		}
		try (RepositoryConnection conn = repository.getConnection()) {
			conn.setNamespace(prefix.trim(), namespace.trim());
		}
		writeDone(req, resp, "namespaces");
	}
}
