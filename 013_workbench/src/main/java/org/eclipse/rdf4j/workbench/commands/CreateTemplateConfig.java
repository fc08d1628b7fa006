/*
 * Turns Turtle repository-config templates stored beside RepositoryConfig into form descriptions
 * for the workbench, and renders a configuration from submitted values. Loading reads the template
 * text, builds a ConfigTemplate, and reads "@workbench.template" metadata lines and per-field DSL
 * specs. It then derives one Field per template variable, with a control, a unique id, a role and
 * size hints. loadBuiltin finds template names by listing a directory, opening the jar as a file
 * system, or reading a templates.list index as a fallback, then sorts them by order, label and
 * type. render removes every line that mentions an unsettable field set to UNSET_VALUE before
 * substituting the remaining values.
 */
package org.eclipse.rdf4j.workbench.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.rdf4j.common.io.IOUtil;
import org.eclipse.rdf4j.repository.config.ConfigTemplate;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;

final class CreateTemplateConfig {
	private static final String TEMPLATE_EXTENSION = ".ttl";
	private static final String TEMPLATE_INDEX_RESOURCE = "templates.list";
	private static final Pattern TEMPLATE_METADATA_PATTERN = Pattern
			.compile("^\\s*#\\s*@workbench\\.template\\s+(.*)$");
	/**
	 * Sentinel value a form submits to leave an unsettable field out of the rendered
	 * configuration.
	 */
	static final String UNSET_VALUE = "__workbench_unset__";
	/**
	 * The non-greedy match lets two tokens on one line be found separately.
	 */
	private static final Pattern TEMPLATE_TOKEN_PATTERN = Pattern.compile("\\{%.*?%\\}");
	/**
	 * Fields bound to these properties get the roles "repository-id" and "repository-title" in
	 * inferRole.
	 */
	private static final String REPOSITORY_ID_PROPERTY = "config:rep.id";
	private static final String REPOSITORY_TITLE_PROPERTY = "rdfs:label";

	enum FieldControl {
		TEXT("text"),
		TEXTAREA("textarea"),
		SELECT("select"),
		RADIO("radio");

		private final String uiValue;

		FieldControl(String uiValue) {
			this.uiValue = uiValue;
		}

		String getUiValue() {
			return uiValue;
		}

		/**
		 * Matching ignores case through English upper-casing. An unknown name makes valueOf throw
		 * IllegalArgumentException.
		 */
		static FieldControl parse(String control) {
			return FieldControl.valueOf(control.toUpperCase(Locale.ENGLISH));
		}
	}

	/**
	 * Immutable description of one form field. Null strings are normalised to "", so callers never
	 * see null for property, role, default value, placeholder or group.
	 */
	static final class Field {
		private final String name;
		private final String id;
		private final String property;
		private final String role;
		private final FieldControl control;
		private final List<String> values;
		private final String defaultValue;
		private final int size;
		private final int rows;
		private final int cols;
		private final String placeholder;
		private final boolean unsettable;
		private final boolean readonly;
		private final String group;

		Field(String name, String id, String property, String role, FieldControl control, List<String> values,
				String defaultValue, int size, int rows, int cols, String placeholder, boolean unsettable) {
			// The short constructor leaves the field editable and ungrouped.
			this(name, id, property, role, control, values, defaultValue, size, rows, cols, placeholder, unsettable,
					false, null);
		}

		Field(String name, String id, String property, String role, FieldControl control, List<String> values,
				String defaultValue, int size, int rows, int cols, String placeholder, boolean unsettable,
				boolean readonly, String group) {
			this.name = name;
			this.id = id;
			this.property = property == null ? "" : property;
			this.role = role == null ? "" : role;
			this.control = control;
			// List.copyOf rejects a null list or null elements and yields an unmodifiable copy.
			this.values = List.copyOf(values);
			this.defaultValue = defaultValue == null ? "" : defaultValue;
			this.size = size;
			this.rows = rows;
			this.cols = cols;
			this.placeholder = placeholder == null ? "" : placeholder;
			this.unsettable = unsettable;
			this.readonly = readonly;
			this.group = group == null ? "" : group;
		}

		String getName() {
			return name;
		}

		String getId() {
			return id;
		}

		String getProperty() {
			return property;
		}

		String getRole() {
			return role;
		}

		FieldControl getControl() {
			return control;
		}

		List<String> getValues() {
			return values;
		}

		String getDefaultValue() {
			return defaultValue;
		}

		int getSize() {
			return size;
		}

		int getRows() {
			return rows;
		}

		int getCols() {
			return cols;
		}

		String getPlaceholder() {
			return placeholder;
		}

		boolean isUnsettable() {
			return unsettable;
		}

		boolean isReadonly() {
			return readonly;
		}

		String getGroup() {
			return group;
		}
	}

	private final String type;
	private final String label;
	private final int order;
	private final boolean hidden;
	private final ConfigTemplate configTemplate;
	private final List<Field> fields;

	private CreateTemplateConfig(String type, String label, int order, boolean hidden, ConfigTemplate configTemplate,
			List<Field> fields) {
		this.type = type;
		this.label = label;
		this.order = order;
		this.hidden = hidden;
		this.configTemplate = configTemplate;
		this.fields = List.copyOf(fields);
	}

	String getType() {
		return type;
	}

	String getLabel() {
		return label;
	}

	int getOrder() {
		return order;
	}

	boolean isHidden() {
		return hidden;
	}

	List<Field> getFields() {
		return fields;
	}

	/**
	 * Fast path when no field is unset. Otherwise a new ConfigTemplate is built from the trimmed
	 * text and the unset keys are removed from a copy of the values. Example: an unsettable field
	 * named "Index" with value UNSET_VALUE drops every line containing "{%Index%}" or
	 * "{%Index|a|b%}".
	 */
	String render(Map<String, String> values) {
		List<String> unsetFields = unsetFields(values);
		if (unsetFields.isEmpty()) {
			return configTemplate.render(values);
		}
		Map<String, String> filteredValues = new LinkedHashMap<>(values);
		unsetFields.forEach(filteredValues::remove);
		return new ConfigTemplate(removeUnsetLines(configTemplate.getTemplate(), unsetFields))
				.render(filteredValues);
	}

	static CreateTemplateConfig load(String type) throws IOException {
		String templateText = readTemplate(type);
		return parse(type, templateText);
	}

	static List<CreateTemplateConfig> loadBuiltin() throws IOException {
		List<CreateTemplateConfig> templates = new ArrayList<>();
		for (String type : discoverBuiltinTemplateTypes()) {
			templates.add(load(type));
		}
		// Templates without an order attribute get Integer.MAX_VALUE and so sort last. Ties fall
		// back to label, then type.
		templates.sort(Comparator.comparingInt(CreateTemplateConfig::getOrder)
				.thenComparing(CreateTemplateConfig::getLabel)
				.thenComparing(CreateTemplateConfig::getType));
		return templates;
	}

	/**
	 * Field order follows the iteration order of the template's variable map. A variable without a
	 * DSL entry gets FieldSpec.defaultFor. The label falls back to the type name and hidden falls
	 * back to false.
	 */
	private static CreateTemplateConfig parse(String type, String templateText) {
		ConfigTemplate configTemplate = new ConfigTemplate(templateText);
		Metadata metadata = Metadata.parse(templateText);
		Map<String, WorkbenchTemplateDsl.FieldSpec> fieldSpecs = WorkbenchTemplateDsl.parseFieldSpecs(templateText);
		List<Field> fields = new ArrayList<>();
		Map<String, Integer> idCounts = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : configTemplate.getVariableMap().entrySet()) {
			String fieldKey = entry.getKey();
			List<String> values = entry.getValue();
			WorkbenchTemplateDsl.FieldSpec fieldSpec = fieldSpecs.getOrDefault(fieldKey,
					WorkbenchTemplateDsl.FieldSpec.defaultFor(fieldKey));
			FieldControl control = fieldSpec.uiHints().control() != null
					? fieldSpec.uiHints().control()
					: defaultControl(configTemplate, fieldKey, values);
			fields.add(new Field(fieldSpec.displayName(),
					uniqueId(defaultId(fieldSpec.property(), fieldSpec.displayName()), idCounts),
					fieldSpec.property(),
					inferRole(fieldSpec.property()), control, values,
					defaultValue(values),
					fieldSpec.uiHints().defaultSize(control),
					fieldSpec.uiHints().defaultRows(control),
					fieldSpec.uiHints().defaultCols(control),
					fieldSpec.uiHints().placeholder(), fieldSpec.uiHints().unsettable(),
					fieldSpec.uiHints().readonly(), fieldSpec.uiHints().group()));
		}
		return new CreateTemplateConfig(type,
				metadata.label != null ? metadata.label : type,
				metadata.order != null ? metadata.order : Integer.MAX_VALUE,
				metadata.hidden != null && metadata.hidden.booleanValue(),
				configTemplate, fields);
	}

	/**
	 * A multiline variable becomes a textarea. Several options become radio buttons when they are
	 * exactly true and false, else a select. A single option becomes a text box.
	 */
	private static FieldControl defaultControl(ConfigTemplate configTemplate, String rawFieldName,
			List<String> values) {
		if (configTemplate.getMultilineMap().containsKey(rawFieldName)) {
			return FieldControl.TEXTAREA;
		}
		if (values.size() > 1) {
			if (isBooleanOptions(values)) {
				return FieldControl.RADIO;
			}
			return FieldControl.SELECT;
		}
		return FieldControl.TEXT;
	}

	/**
	 * Example: ["True", "false"] lower-cases and sorts to ["false", "true"], so it counts as
	 * boolean. ["true", "true"] does not.
	 */
	private static boolean isBooleanOptions(List<String> values) {
		return values.size() == 2
				&& values.stream().map(value -> value.toLowerCase(Locale.ENGLISH)).sorted()
						.collect(Collectors.toList()).equals(List.of("false", "true"));
	}

	/**
	 * The first listed option is the default; an empty option list gives "".
	 */
	private static String defaultValue(List<String> values) {
		return values.isEmpty() ? "" : values.get(0);
	}

	/**
	 * Only fields flagged unsettable are considered, matched by field name; a sentinel value on
	 * any other field passes through unchanged.
	 */
	private List<String> unsetFields(Map<String, String> values) {
		List<String> unsetFields = new ArrayList<>();
		for (Field field : fields) {
			if (field.isUnsettable() && UNSET_VALUE.equals(values.get(field.getName()))) {
				unsetFields.add(field.getName());
			}
		}
		return unsetFields;
	}

	private static String removeUnsetLines(String templateText, List<String> unsetFields) {
		StringBuilder retained = new StringBuilder(templateText.length());
		// Splitting after each line terminator keeps the terminators attached, and the -1 limit
		// keeps a trailing piece. Concatenating the kept lines therefore preserves the original
		// line breaks.
		for (String line : templateText.split("(?<=\\R)", -1)) {
			if (!containsUnsetPlaceholder(line, unsetFields)) {
				retained.append(line);
			}
		}
		return retained.toString();
	}

	private static boolean containsUnsetPlaceholder(String line, List<String> unsetFields) {
		Matcher matcher = TEMPLATE_TOKEN_PATTERN.matcher(line);
		while (matcher.find()) {
			if (unsetFields.contains(rawTokenName(matcher.group()))) {
				return true;
			}
		}
		return false;
	}

	private static String rawTokenName(String tokenText) {
		// Strips "{%" and "%}" and keeps the trimmed text before the first '|'. Example: "{% Index
		// | a | b %}" gives "Index".
		String content = tokenText.substring(2, tokenText.length() - 2);
		int separator = content.indexOf('|');
		return (separator >= 0 ? content.substring(0, separator) : content).trim();
	}

	private static String defaultId(String property, String displayName) {
		return property.isEmpty() ? slugify(displayName) : propertyToId(property);
	}

	/**
	 * Example: "config:rep.id" gives prefix "config" and local name "rep-id", hence
	 * "config_rep-id". A property with no colon, or ending in one, is slugified whole instead.
	 */
	private static String propertyToId(String property) {
		int separator = property.indexOf(':');
		if (separator < 0 || separator == property.length() - 1) {
			return slugify(property);
		}
		String prefix = property.substring(0, separator).replaceAll("[^A-Za-z0-9]+", "-");
		String localName = property.substring(separator + 1).replaceAll("[^A-Za-z0-9]+", "-")
				.replaceAll("(^-|-$)", "");
		// An empty local name, such as one made only of punctuation, becomes "field".
		return prefix + "_" + (localName.isEmpty() ? "field" : localName);
	}

	private static String inferRole(String property) {
		if (REPOSITORY_ID_PROPERTY.equals(property)) {
			return "repository-id";
		}
		if (REPOSITORY_TITLE_PROPERTY.equals(property)) {
			return "repository-title";
		}
		return "";
	}

	/**
	 * The first use of a base id keeps it unchanged. Later uses become "base-2", "base-3" and so
	 * on, counted per parse call.
	 */
	private static String uniqueId(String baseId, Map<String, Integer> idCounts) {
		int count = idCounts.merge(baseId, 1, Integer::sum);
		return count == 1 ? baseId : baseId + "-" + count;
	}

	static int defaultSize(FieldControl control) {
		// Text boxes default to width 32; 0 marks the hint as not applicable to other controls.
		return control == FieldControl.TEXT ? 32 : 0;
	}

	static int defaultRows(FieldControl control) {
		// Textareas default to 8 rows by 80 columns; other controls get 0.
		return control == FieldControl.TEXTAREA ? 8 : 0;
	}

	static int defaultCols(FieldControl control) {
		return control == FieldControl.TEXTAREA ? 80 : 0;
	}

	private static String readTemplate(String type) throws IOException {
		// The name has no leading slash, so it resolves relative to RepositoryConfig's package. A
		// missing resource becomes an IOException.
		try (InputStream ttlIn = RepositoryConfig.class.getResourceAsStream(type + TEMPLATE_EXTENSION)) {
			if (ttlIn == null) {
				throw new IOException(
						"Could not load config template: " + type + TEMPLATE_EXTENSION);
			}
			return IOUtil.readString(new InputStreamReader(ttlIn, StandardCharsets.UTF_8));
		}
	}

	private static List<String> discoverBuiltinTemplateTypes() throws IOException {
		Class<?> repositoryConfigClass = RepositoryConfig.class;
		String packagePath = repositoryConfigClass.getPackage().getName().replace('.', '/');
		// Locates RepositoryConfig's own class file to decide how its package can be listed.
		String classLocation = repositoryConfigClass.getResource(repositoryConfigClass.getSimpleName() + ".class")
				.toString();
		return discoverBuiltinTemplateTypes(classLocation, packagePath);
	}

	private static List<String> discoverBuiltinTemplateTypes(String classLocation, String packagePath)
			throws IOException {
		try {
			URI classUri = new URI(classLocation);
			// A jar URI is handled through the jar, a file URI through the class file's parent
			// directory, and any other scheme fails with an IOException.
			if ("jar".equals(classUri.getScheme())) {
				return discoverTemplatesFromJar(classUri, packagePath);
			}
			if ("file".equals(classUri.getScheme())) {
				return listTemplates(Path.of(classUri).getParent());
			}
			throw new IOException("Unsupported RepositoryConfig resource URI: " + classUri);
		} catch (URISyntaxException e) {
			throw new IOException("Could not resolve RepositoryConfig resources", e);
		}
	}

	private static List<String> discoverTemplatesFromJar(URI classUri, String packagePath) throws IOException {
		// A nested jar (more than one "!/") is read through the index instead of being opened. So
		// is any RuntimeException while opening or listing the jar; an IOException from listing
		// still propagates.
		if (isNestedJarUri(classUri)) {
			return readTemplateIndex();
		}
		try (JarTemplateDirectory directory = openJarTemplateDirectory(classUri, packagePath)) {
			return listTemplates(directory.path);
		} catch (RuntimeException e) {
			return readTemplateIndex();
		}
	}

	private static boolean isNestedJarUri(URI classUri) {
		String jarLocation = classUri.toString();
		// Example: "jar:file:/app.jar!/lib/core.jar!/org/..." has two "!/", so the first and last
		// positions differ.
		return jarLocation.indexOf("!/") != jarLocation.lastIndexOf("!/");
	}

	private static JarTemplateDirectory openJarTemplateDirectory(URI classUri, String packagePath)
			throws IOException {
		try {
			// If the jar file system is already open elsewhere it is reused, and the false flag
			// keeps close() from shutting it for its other users.
			FileSystem fileSystem = FileSystems.newFileSystem(classUri, Collections.emptyMap());
			return new JarTemplateDirectory(fileSystem.getPath(packagePath), fileSystem, true);
		} catch (FileSystemAlreadyExistsException e) {
			FileSystem fileSystem = FileSystems.getFileSystem(classUri);
			return new JarTemplateDirectory(fileSystem.getPath(packagePath), fileSystem, false);
		}
	}

	private static List<String> readTemplateIndex() throws IOException {
		try (InputStream indexIn = RepositoryConfig.class.getResourceAsStream(TEMPLATE_INDEX_RESOURCE)) {
			if (indexIn == null) {
				throw new IOException(
						"Could not load config template index: " + TEMPLATE_INDEX_RESOURCE);
			}
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(indexIn, StandardCharsets.UTF_8))) {
				// Index lines are trimmed and blank lines skipped. An UncheckedIOException from
				// reading is unwrapped back into its IOException.
				return reader.lines()
						.map(String::trim)
						.filter(line -> !line.isEmpty())
						.collect(Collectors.toList());
			} catch (UncheckedIOException e) {
				throw e.getCause();
			}
		}
	}

	private static List<String> listTemplates(Path directory) throws IOException {
		// Only regular files ending in ".ttl" count. The extension is stripped and the names are
		// sorted alphabetically.
		try (Stream<Path> files = Files.list(directory)) {
			return files
					.filter(Files::isRegularFile)
					.map(path -> path.getFileName().toString())
					.filter(name -> name.endsWith(TEMPLATE_EXTENSION))
					.map(name -> name.substring(0, name.length() - TEMPLATE_EXTENSION.length()))
					.sorted()
					.collect(Collectors.toList());
		}
	}

	/**
	 * Example: " Max Triples! " becomes "max-triples". Input that leaves nothing becomes "field".
	 */
	private static String slugify(String value) {
		String normalized = value.trim().toLowerCase(Locale.ENGLISH)
				.replaceAll("[^a-z0-9]+", "-")
				.replaceAll("(^-|-$)", "");
		return normalized.isEmpty() ? "field" : normalized;
	}

	private static final class Metadata {
		private final String label;
		private final Integer order;
		private final Boolean hidden;

		private Metadata(String label, Integer order, Boolean hidden) {
			this.label = label;
			this.order = order;
			this.hidden = hidden;
		}

		static Metadata parse(String templateText) {
			String label = null;
			Integer order = null;
			Boolean hidden = null;
			// Each matching line replaces all three values, so the last metadata line wins, even
			// for attributes it omits.
			for (String line : templateText.split("\\R")) {
				Matcher templateMatcher = TEMPLATE_METADATA_PATTERN.matcher(line);
				if (templateMatcher.matches()) {
					Map<String, String> attributes = WorkbenchTemplateDsl.parseAttributes(templateMatcher.group(1));
					label = attributes.get("label");
					order = parseInteger(attributes.get("order"));
					hidden = parseBoolean(attributes.get("hidden"));
				}
			}
			return new Metadata(label, order, hidden);
		}

		private static Integer parseInteger(String value) {
			// A non-numeric order throws NumberFormatException from Integer.valueOf.
			return value == null || value.isEmpty() ? null : Integer.valueOf(value);
		}

		private static Boolean parseBoolean(String value) {
			// Boolean.valueOf yields true only for "true" in any case; any other non-empty text
			// yields false.
			return value == null || value.isEmpty() ? null : Boolean.valueOf(value);
		}
	}

	/**
	 * Pairs a package path with its jar file system. close() releases the file system only when
	 * this code opened it.
	 */
	private static final class JarTemplateDirectory implements AutoCloseable {
		private final Path path;
		private final FileSystem fileSystem;
		private final boolean closeFileSystem;

		private JarTemplateDirectory(Path path, FileSystem fileSystem, boolean closeFileSystem) {
			this.path = path;
			this.fileSystem = fileSystem;
			this.closeFileSystem = closeFileSystem;
		}

		@Override
		public void close() throws IOException {
			if (closeFileSystem) {
				fileSystem.close();
			}
		}
	}
}
