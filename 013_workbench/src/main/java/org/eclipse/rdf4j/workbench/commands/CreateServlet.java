/*
 * Offers repository creation from shipped templates. The template type is checked against a name
 * pattern and the policy allowlist before any template is loaded. GET either lists the visible
 * templates or describes one template's fields. POST collects one value per field, falling back to
 * the field's default. It takes the repository id from the field with that role, renders the
 * template to Turtle, then validates and registers the result with the manager. Configuration,
 * parse and argument failures all surface as bad requests carrying the first readable message in
 * their cause chain.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.config.RepositoryConfigUtil;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicyLoader;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Creates a repository from a configuration template. GET without {@code type} lists the templates; with
 * {@code type} it lists that template's form fields. POST renders the template with the submitted field values (one
 * parameter per field name) and adds the configuration. Where the workbench policy has a template allowlist, only the
 * templates that it names are offered and created.
 */
public class CreateServlet extends TransformationServlet {

	/**
	 * The first character must be a letter or digit, so "native" and "memory-rdfs" pass while
	 * ".x", "../x" or "a/b" do not.
	 */
	private static final Pattern TEMPLATE_TYPE = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		String type = req.getParameter("type");
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		if (type == null || type.isBlank()) {
			builder.start("type", "label");
			builder.link(List.of("info"));
			// An empty Optional means the policy sets no allowlist, in which case every non-hidden
			// template is listed.
			Optional<List<String>> allowlist = WorkbenchPolicyLoader.getPolicy(config.getServletContext(), appConfig)
					.getCreateTemplateAllowlist();
			for (CreateTemplateConfig template : CreateTemplateConfig.loadBuiltin()) {
				if (!template.isHidden() && allowlist.map(types -> types.contains(template.getType())).orElse(true)) {
					builder.result(template.getType(), template.getLabel());
				}
			}
		} else {
			CreateTemplateConfig template = template(type);
			builder.metadata("template-label", template.getLabel());
			builder.start("name", "id", "role", "control", "default", "values", "readonly");
			builder.link(List.of("info"));
			for (CreateTemplateConfig.Field field : template.getFields()) {
				// The field's allowed values are packed into one column, so ["a", "b"] becomes
				// "a|b" and an empty list becomes "".
				builder.result(field.getName(), field.getId(), field.getRole(), field.getControl().getUiValue(),
						field.getDefaultValue(), String.join("|", field.getValues()), field.isReadonly());
			}
		}
		builder.end();
	}

	@Override
	protected void doPost(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		CreateTemplateConfig template = template(req.getParameter("type"));
		Map<String, String> values = new LinkedHashMap<>();
		String id = null;
		for (CreateTemplateConfig.Field field : template.getFields()) {
			// The default applies only when the parameter is absent; a parameter sent empty stays
			// empty.
			String value = req.getParameter(field.getName());
			String given = value == null ? field.getDefaultValue() : value;
			values.put(field.getName(), given);
			// The id is the trimmed value, while the rendered template still gets the untrimmed
			// one. If several fields have this role, the last one wins.
			if ("repository-id".equals(field.getRole())) {
				id = given.trim();
			}
		}
		if (id == null || id.isEmpty()) {
			throw new BadRequestException("A repository ID is required");
		}
		// The existing configuration is checked before rendering, so a taken id fails without
		// parsing anything.
		if (manager.hasRepositoryConfig(id)) {
			throw new BadRequestException("Repository " + id + " already exists");
		}
		try {
			Model model = Rio.parse(new StringReader(template.render(values)), "", RDFFormat.TURTLE);
			// The parsed model is validated against the chosen id before the manager adds the
			// configuration.
			RepositoryConfig config = RepositoryConfigUtil.validateRepositoryConfig(model, id);
			manager.addRepositoryConfig(config);
		} catch (RepositoryConfigException | RDFParseException | IllegalArgumentException e) {
			throw new BadRequestException(failureMessage(e), e);
		}
		writeDone(req, resp, "/" + id + "/query");
	}

	/** The message to show for a failed create or save: the first message along the cause chain. */
	static String failureMessage(Exception failure) {
		// Example: a wrapper with a null message around a cause saying "bad port" yields "bad
		// port". If every message is blank, the top exception's simple class name is used.
		for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
			if (cause.getMessage() != null && !cause.getMessage().isBlank()) {
				return cause.getMessage();
			}
		}
		return failure.getClass().getSimpleName();
	}

	/** Checks that a template of this type ships with the program. */
	public static void requireCreateTemplate(String type) {
		// This variant reports a missing template as an IllegalArgumentException rather than a bad
		// request.
		try {
			CreateTemplateConfig.load(type);
		} catch (IOException e) {
			throw new IllegalArgumentException("Unknown create template: " + type, e);
		}
	}

	private CreateTemplateConfig template(String type) throws Exception {
		if (type == null || !TEMPLATE_TYPE.matcher(type).matches()) {
			throw new BadRequestException("A template type is required: letters, digits, '.', '_' and '-'");
		}
		// A type left out of the allowlist gets the same message as a template that does not
		// exist.
		if (!WorkbenchPolicyLoader.getPolicy(config.getServletContext(), appConfig).getCreateTemplateAllowlist()
				.map(types -> types.contains(type)).orElse(true)) {
			throw new BadRequestException("Unknown create template: " + type);
		}
		try {
			return CreateTemplateConfig.load(type);
		} catch (IOException e) {
			// A load failure is reported to the client as an unknown template.
			throw new BadRequestException("Unknown create template: " + type, e);
		}
	}
}
