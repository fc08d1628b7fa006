/*
 * Turns a flat set of Workbench properties into a policy that decides which built-in and
 * consumer-declared pages appear in the menu, which request paths and servlets may be dispatched,
 * and which query features, limits, theme, create templates and namespace maps apply.
 * fromProperties is the only way to build one. It collects the declared page, group and feature
 * IDs, validates every key against them, resolves the visible items and groups, and hands the
 * results to the private constructor. Later calls such as isRouteAllowed and selectLandingPath
 * only read that resolved state together with the static built-in page, route and servlet tables.
 * Any invalid or unknown property makes construction throw IllegalArgumentException.
 */
package org.eclipse.rdf4j.workbench.proxy.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.workbench.commands.AddServlet;
import org.eclipse.rdf4j.workbench.commands.ClearServlet;
import org.eclipse.rdf4j.workbench.commands.ConfigServlet;
import org.eclipse.rdf4j.workbench.commands.ContextsServlet;
import org.eclipse.rdf4j.workbench.commands.CreateServlet;
import org.eclipse.rdf4j.workbench.commands.DeleteServlet;
import org.eclipse.rdf4j.workbench.commands.ExploreServlet;
import org.eclipse.rdf4j.workbench.commands.ExportServlet;
import org.eclipse.rdf4j.workbench.commands.GraphServlet;
import org.eclipse.rdf4j.workbench.commands.InformationServlet;
import org.eclipse.rdf4j.workbench.commands.NamespacesServlet;
import org.eclipse.rdf4j.workbench.commands.QueryServlet;
import org.eclipse.rdf4j.workbench.commands.RemoveServlet;
import org.eclipse.rdf4j.workbench.commands.RepositoriesServlet;
import org.eclipse.rdf4j.workbench.commands.SavedQueriesServlet;
import org.eclipse.rdf4j.workbench.commands.SummaryServlet;
import org.eclipse.rdf4j.workbench.commands.TypesServlet;
import org.eclipse.rdf4j.workbench.commands.UpdateServlet;

/**
 * Resolved built-in page menu, route allowlist, and namespace policy.
 */
public final class WorkbenchPolicy {

	/**
	 * Normalized server-owned Workbench namespace discovery path.
	 */
	public static final String INTERNAL_NAMESPACES_PATH = "/_internal/namespaces";

	/**
	 * Server-owned Workbench namespace discovery path segment.
	 */
	public static final String INTERNAL_NAMESPACES_LINK = "_internal/namespaces";

	/**
	 * IDs must start with an ASCII letter and continue with letters, digits, '_' or '-'. So
	 * 'saved-queries' passes while '9x' and 'a.b' fail, and because an ID never contains a dot,
	 * per-item property keys split unambiguously after their prefix.
	 */
	private static final Pattern ID_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_-]*");

	private static final String MENU_ITEMS_KEY = "menu.items";

	private static final String MENU_GROUPS_KEY = "menu.groups";

	/**
	 * Extra page IDs declared through properties; they are merged with the IDs passed in code to
	 * fromProperties.
	 */
	private static final String MENU_CONSUMER_IDS_KEY = "menu.consumer-ids";

	/**
	 * Consumer feature IDs added after the built-in ones, so they get their own
	 * query.feature.<id>.enabled keys.
	 */
	private static final String QUERY_CONSUMER_FEATURE_IDS_KEY = "query.consumer-feature-ids";

	/** Property key for the policy-managed default query timeout. */
	public static final String QUERY_DEFAULT_TIMEOUT_KEY = "query.default-timeout";

	/** Property key for the explicit create-template allowlist. */
	public static final String CREATE_TEMPLATES_KEY = "create.templates";

	/**
	 * Unlike page IDs, template types may contain dots and may start with a digit.
	 */
	private static final Pattern CREATE_TEMPLATE_TYPE_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

	private static final String QUERY_DOWNLOAD_DEFAULT_LIMIT_KEY = "query.download.default-limit";

	private static final String DEPLOYMENT_THEME_DEFAULT_KEY = "theme.deployment-default";

	/** Property key for the deployment-owned namespace map. */
	public static final String NAMESPACES_KEY = "namespaces";

	/** Property key for the fallback namespace map. */
	public static final String FALLBACK_NAMESPACES_KEY = "namespaces.fallback";

	/**
	 * Used only when menu.groups is absent; the list index also becomes each group's tie-break
	 * position.
	 */
	private static final List<String> DEFAULT_GROUP_IDS = List.of("explore", "modify", "repositories", "system",
			"server");

	private static final List<String> BUILT_IN_FEATURE_ID_LIST = List.of("query-execution", "query-language",
			"query-save", "query-private-save", "query-options", "query-timeout", "query-inferred-statements",
			"query-explain", "explain-level-unoptimized", "explain-level-optimized", "explain-level-executed",
			"explain-level-telemetry", "explain-level-timed", "explain-format-text", "explain-format-dot",
			"explain-format-json", "explain-highlight-syntax", "explain-highlight-hotspot",
			"explain-property-selection", "explain-view-text", "explain-view-dot", "explain-view-json",
			"explain-download", "explain-copy", "explain-cancel", "query-compare", "query-diff", "query-swap",
			"result-layout", "result-wrap", "result-totals", "result-paging", "result-page-size",
			"result-page-previous", "result-page-next", "result-download", "result-download-format",
			"result-download-format-tuple", "result-download-format-graph", "result-download-limit",
			"result-show-datatypes", "result-fullscreen", "query-rerun", "query-cancel", "editor-namespaces",
			"editor-sidebar", "editor-fullscreen");

	/**
	 * LinkedHashSet keeps the list order, so getQueryFeatureIds reports built-in features first
	 * and in this order.
	 */
	private static final Set<String> BUILT_IN_FEATURE_IDS = Collections
			.unmodifiableSet(new LinkedHashSet<>(BUILT_IN_FEATURE_ID_LIST));

	/**
	 * Built-in groups always count as known, even when menu.groups leaves them out. Their keys
	 * still validate, but their items can only become visible when the group is listed.
	 */
	private static final Set<String> BUILT_IN_GROUP_IDS = Set.copyOf(DEFAULT_GROUP_IDS);

	/**
	 * Static fields initialize in textual order, so this must stay above BUILT_IN_ROUTE_IDS and
	 * BUILT_IN_IDS, which read it; placed below them they would see null and class initialization
	 * would fail.
	 */
	private static final Map<String, PageDefinition> BUILT_IN_PAGES = builtInPages();

	/**
	 * Maps a final path segment to a built-in page ID; every built-in route equals its page ID.
	 */
	private static final Map<String, String> BUILT_IN_ROUTE_IDS = builtInRouteIds();

	private static final Set<String> BUILT_IN_IDS = Collections.unmodifiableSet(BUILT_IN_PAGES.keySet());

	/**
	 * Read by canonicalPageId, which walks the superclass chain, so subclasses of these servlets
	 * map to the same page.
	 */
	private static final Map<Class<?>, String> BUILT_IN_SERVLET_IDS = builtInServletIds();

	private final List<MenuItem> visibleMenuItems;

	private final List<MenuGroup> visibleMenuGroups;

	/**
	 * An ID is present exactly when that item survived every visibility check, so containsKey is
	 * the visibility test used by routing and landing.
	 */
	private final Map<String, MenuItem> visibleMenuItemsById;

	/**
	 * Key is a route path with its leading and trailing slashes removed, such as "tools/report".
	 * The value holds every consumer ID claiming it, including IDs never listed in menu.items.
	 */
	private final Map<String, List<String>> customRoutesByPath;

	/**
	 * Private copy kept so isQueryFeatureEnabled can read feature flags on each call.
	 */
	private final Properties properties;

	private final Set<String> queryFeatureIds;

	private final int queryDownloadDefaultLimit;

	private final String deploymentThemeDefault;

	private final OptionalInt queryDefaultTimeout;

	/**
	 * Empty when create.templates is absent or blank, which differs from a present list.
	 */
	private final Optional<List<String>> createTemplateAllowlist;

	private final java.util.Map<String, String> configuredNamespaces;

	private final java.util.Map<String, String> fallbackNamespaces;

	private WorkbenchPolicy(List<MenuItem> visibleMenuItems, List<MenuGroup> visibleMenuGroups,
			Map<String, List<String>> customRoutesByPath, Properties properties, Set<String> queryFeatureIds,
			int queryDownloadDefaultLimit, String deploymentThemeDefault, OptionalInt queryDefaultTimeout,
			Optional<List<String>> createTemplateAllowlist, java.util.Map<String, String> configuredNamespaces,
			java.util.Map<String, String> fallbackNamespaces) {
		// Collections are copied so changes to the builder's lists cannot alter the policy
		// afterwards; the two namespace maps are stored without copying.
		this.visibleMenuItems = List.copyOf(visibleMenuItems);
		this.visibleMenuGroups = List.copyOf(visibleMenuGroups);
		// No ID is overwritten here, because fromProperties rejects duplicates in menu.items
		// before items are built.
		Map<String, MenuItem> byId = new LinkedHashMap<>();
		for (MenuItem item : visibleMenuItems) {
			byId.put(item.id, item);
		}
		this.visibleMenuItemsById = Collections.unmodifiableMap(byId);
		Map<String, List<String>> routeCopies = new LinkedHashMap<>();
		customRoutesByPath.forEach((route, ids) -> routeCopies.put(route, List.copyOf(ids)));
		this.customRoutesByPath = Collections.unmodifiableMap(routeCopies);
		this.properties = copyProperties(properties);
		this.queryFeatureIds = Collections.unmodifiableSet(new LinkedHashSet<>(queryFeatureIds));
		this.queryDownloadDefaultLimit = queryDownloadDefaultLimit;
		this.deploymentThemeDefault = deploymentThemeDefault;
		this.queryDefaultTimeout = queryDefaultTimeout;
		this.createTemplateAllowlist = createTemplateAllowlist.map(List::copyOf);
		this.configuredNamespaces = configuredNamespaces;
		this.fallbackNamespaces = fallbackNamespaces;
	}

	/**
	 * Builds a policy from properties plus IDs declared in code, working on a copy so the caller's
	 * Properties is not modified. Declared IDs, groups and features must be gathered before
	 * validateProperties runs, since that check rejects any key naming something undeclared.
	 */
	public static WorkbenchPolicy fromProperties(Properties properties, Set<String> consumerDeclaredIds) {
		Objects.requireNonNull(properties, "properties");
		Objects.requireNonNull(consumerDeclaredIds, "consumerDeclaredIds");
		Properties values = copyProperties(properties);
		// Built-in IDs come first, then menu.consumer-ids, then the parameter. Repeats across
		// these sources collapse in the set, while repeats inside menu.consumer-ids are rejected.
		Set<String> declaredIds = new LinkedHashSet<>(BUILT_IN_IDS);
		declaredIds.addAll(parseDeclaredIds(values, MENU_CONSUMER_IDS_KEY));
		for (String id : consumerDeclaredIds) {
			validateId(id, "consumer Workbench ID");
			declaredIds.add(id);
		}

		// A present key replaces the defaults even when blank: "menu.groups=" yields an empty
		// list, so no group and therefore no item can be visible.
		List<String> groupIds = values.containsKey(MENU_GROUPS_KEY)
				? parseList(values.getProperty(MENU_GROUPS_KEY), MENU_GROUPS_KEY)
				: DEFAULT_GROUP_IDS;
		assertUnique(groupIds, MENU_GROUPS_KEY);
		for (String id : groupIds) {
			validateId(id, "Workbench menu group ID");
		}
		Set<String> knownGroupIds = new java.util.HashSet<>(BUILT_IN_GROUP_IDS);
		knownGroupIds.addAll(groupIds);

		Set<String> featureIds = new LinkedHashSet<>(BUILT_IN_FEATURE_IDS);
		featureIds.addAll(parseDeclaredIds(values, QUERY_CONSUMER_FEATURE_IDS_KEY));
		// Every key is checked before any value is used, so a single typo fails the whole policy
		// instead of being ignored.
		validateProperties(values, declaredIds, knownGroupIds, featureIds);

		// An absent menu.items gives an empty list, leaving no visible pages and making
		// isAllPagesHidden return true.
		List<String> itemIds = parseList(values.getProperty(MENU_ITEMS_KEY, ""), MENU_ITEMS_KEY);
		assertUnique(itemIds, MENU_ITEMS_KEY);

		// Routes come from all declared consumer IDs, not only listed ones, so an unlisted ID can
		// still claim and block a path.
		Map<String, List<String>> customRoutes = collectCustomRoutes(values, declaredIds);

		List<MenuItem> visibleItems = new ArrayList<>();
		Map<String, List<MenuItem>> itemsByGroup = new LinkedHashMap<>();
		// position is the item's index in menu.items and breaks ties between equal order values.
		for (int position = 0; position < itemIds.size(); position++) {
			String id = itemIds.get(position);
			validateId(id, "Workbench menu item ID");
			if (!declaredIds.contains(id)) {
				throw new IllegalArgumentException(
						"Workbench menu item is not built in or consumer-declared: " + id);
			}

			PageDefinition definition = BUILT_IN_PAGES.get(id);
			// Consumer items default to group "custom", which is not built in. Unless menu.groups
			// declares "custom" or the item sets its own group, the check below throws.
			String defaultGroup = definition == null ? "custom" : definition.group;
			String group = property(values, "menu.item." + id + ".group", defaultGroup).trim();
			if (!knownGroupIds.contains(group)) {
				throw new IllegalArgumentException(
						"Workbench menu item group is not built in or declared in menu.groups: " + group);
			}
			// Defaults: a built-in page uses its table href, a consumer item uses "/" + id, for
			// example "/reports".
			String href = property(values, "menu.item." + id + ".href",
					definition == null ? defaultCustomHref(id) : definition.href).trim();
			String label = property(values, "menu.item." + id + ".label",
					definition == null ? id : definition.label).trim();
			String icon = property(values, "menu.item." + id + ".icon",
					definition == null ? "" : definition.icon).trim();
			property(values, "menu.item." + id + ".route",
					definition == null ? defaultCustomRoute(href) : definition.route).trim();
			// Order defaults to 0, so items without an order keep their menu.items position
			// relative to each other.
			int order = parseInteger(values, "menu.item." + id + ".order", 0);

			// All four conditions must hold, and group visibility defaults to false. With
			// menu.items=query and menu.group.explore.visible=true, Query shows in the explore
			// group; drop that group flag, or list only "modify" in menu.groups, and Query stays
			// hidden even though it is listed.
			boolean visible = groupIds.contains(group)
					&& parseBoolean(values, "menu.group." + group + ".visible", false)
					&& parseBoolean(values, "menu.item." + id + ".visible", true)
					&& parseBoolean(values, "page." + id + ".enabled", true);
			if (visible) {
				MenuItem item = new MenuItem(id, label, href, group, icon, order, position);
				visibleItems.add(item);
				itemsByGroup.computeIfAbsent(group, ignored -> new ArrayList<>()).add(item);
			}
		}
		// Global order is order, then position, then ID: a at order 5 and position 0 sorts after b
		// at order 0 and position 1.
		visibleItems.sort(menuItemOrder());

		List<MenuGroup> visibleGroups = new ArrayList<>();
		for (int position = 0; position < groupIds.size(); position++) {
			String id = groupIds.get(position);
			// Groups are hidden by default. Groups with no visible items are skipped below, so no
			// returned group is empty.
			if (!parseBoolean(values, "menu.group." + id + ".visible", false)) {
				continue;
			}
			List<MenuItem> items = itemsByGroup.get(id);
			if (items == null || items.isEmpty()) {
				continue;
			}
			items.sort(menuItemOrder());
			// Built-in groups supply the default label and icon; a consumer group falls back to
			// its ID and no icon.
			PageGroupDefinition definition = builtInGroups().get(id);
			String label = property(values, "menu.group." + id + ".label",
					definition == null ? id : definition.label).trim();
			String icon = property(values, "menu.group." + id + ".icon",
					definition == null ? "" : definition.icon).trim();
			int order = parseInteger(values, "menu.group." + id + ".order", 0);
			visibleGroups.add(new MenuGroup(id, label, icon, order, position, items));
		}
		// Groups sort by order, then by their index in the group list, then by ID, mirroring
		// menuItemOrder.
		visibleGroups.sort(Comparator.comparingInt((MenuGroup group) -> group.order)
				.thenComparingInt(group -> group.position)
				.thenComparing(group -> group.id));

		// validateProperties only checked that this is an integer; the sign is checked here. For
		// example, -1 is rejected, and an absent key yields 0.
		int downloadDefaultLimit = parseInteger(values, QUERY_DOWNLOAD_DEFAULT_LIMIT_KEY, 0);
		if (downloadDefaultLimit < 0) {
			throw new IllegalArgumentException(
					QUERY_DOWNLOAD_DEFAULT_LIMIT_KEY + " must be zero or a positive integer");
		}
		// An absent key leaves the Optional empty, while "0" becomes OptionalInt.of(0), so callers
		// can tell "not configured" from zero.
		OptionalInt defaultTimeout = OptionalInt.empty();
		if (values.getProperty(QUERY_DEFAULT_TIMEOUT_KEY) != null) {
			int timeout = parseInteger(values, QUERY_DEFAULT_TIMEOUT_KEY, 0);
			if (timeout < 0) {
				throw new IllegalArgumentException(
						QUERY_DEFAULT_TIMEOUT_KEY + " must be zero or a positive integer");
			}
			defaultTimeout = OptionalInt.of(timeout);
		}
		// The value is trimmed and lowercased, so " Dark " resolves to "dark"; absent means
		// "system".
		String themeDefault = property(values, DEPLOYMENT_THEME_DEFAULT_KEY, "system")
				.trim().toLowerCase(Locale.ROOT);
		if (!Set.of("system", "light", "dark").contains(themeDefault)) {
			throw new IllegalArgumentException(
					DEPLOYMENT_THEME_DEFAULT_KEY + " must be system, light, or dark");
		}
		// When the key is absent, the bundled mappings are used; when present, even blank, its
		// parsed value is used instead.
		String fallback = values.getProperty(FALLBACK_NAMESPACES_KEY);
		return new WorkbenchPolicy(visibleItems, visibleGroups, customRoutes, values, featureIds,
				downloadDefaultLimit, themeDefault, defaultTimeout,
				parseCreateTemplateAllowlist(values),
				WorkbenchNamespaces.parse(values.getProperty(NAMESPACES_KEY, ""), NAMESPACES_KEY),
				fallback == null
						? WorkbenchNamespaces.bundledFallback()
						: WorkbenchNamespaces.parse(fallback, FALLBACK_NAMESPACES_KEY));
	}

	/**
	 * Return whether a request path may be exposed under this policy.
	 *
	 * @param path HTTP request path relative to the application context
	 * @return {@code true} when the path maps to a visible page or has no page identity
	 */
	public boolean isRouteAllowed(String path) {
		// Reduces the path to its last segment, so "/repositories/r1/query/?x=1" becomes "query".
		String route = normalizeRoute(path);
		// The empty root, "info" and the internal namespaces path are allowed whatever the menu
		// says.
		if (route.isEmpty() || route.equals("info")
				|| route.equals(INTERNAL_NAMESPACES_PATH.substring(1))) {
			return true;
		}

		String builtInId = BUILT_IN_ROUTE_IDS.get(route);
		if (builtInId != null) {
			// A built-in page also needs every consumer item claiming this path to be visible. A
			// hidden consumer item routed at "query" blocks the built-in Query page.
			return visibleMenuItemsById.containsKey(builtInId) && areCustomAliasesVisible(path);
		}
		// A path no page claims is allowed. A claimed path needs every claimer visible, and a
		// declared but unlisted consumer ID is never visible, so its route stays blocked.
		List<String> customIds = customRouteIds(path);
		return customIds.isEmpty() || customIds.stream().allMatch(visibleMenuItemsById::containsKey);
	}

	/**
	 * Return whether a routed servlet and all declared aliases for that path may be dispatched.
	 *
	 * @param path HTTP request path relative to the application context
	 * @param servletType routed servlet class
	 * @return {@code true} when the servlet is not a built-in page target and no declared alias targets a hidden page
	 */
	public boolean isRouteAllowed(String path, Class<?> servletType) {
		// The servlet decides over the path: a QueryServlet subclass dispatched on any path still
		// requires "query" to be visible. Servlets outside the built-in table fall back to the
		// path check.
		String canonicalId = canonicalPageId(servletType);
		if (canonicalId != null) {
			return visibleMenuItemsById.containsKey(canonicalId) && areCustomAliasesVisible(path);
		}
		return isRouteAllowed(path);
	}

	/**
	 * Select an allowed Workbench landing page.
	 *
	 * @param context requested landing context
	 * @param preferredPath allowlisted page path to preserve when it belongs to the requested context
	 * @return allowed landing path, or {@code null} when no enabled landing page remains
	 */
	public String selectLandingPath(LandingContext context, String preferredPath) {
		Objects.requireNonNull(context, "context");
		// The preferred path is kept only when it resolves to a page, that page belongs to the
		// requested context, and the path itself is allowed.
		String preferredPageId = pageIdForPath(preferredPath);
		if (preferredPageId != null && isPageVisibleInContext(preferredPageId, context)
				&& isRouteAllowed(preferredPath)) {
			return preferredPath;
		}

		// Candidates are tried in this fixed order and the first visible, allowed page wins. For
		// example, with Summary hidden and Query visible, REPOSITORY returns "/query".
		List<String> candidates = context == LandingContext.WORKBENCH
				? List.of("repositories", "server")
				: List.of("summary", "query", "explore", "graph", "namespaces", "contexts", "types",
						"saved-queries", "export", "information", "update", "add", "remove", "clear",
						"config");
		for (String candidate : candidates) {
			String candidatePath = landingPathFor(candidate);
			if (visibleMenuItemsById.containsKey(candidate) && isRouteAllowed(candidatePath)) {
				return candidatePath;
			}
		}
		// Callers must handle null, which means every candidate for the context is hidden.
		return null;
	}

	/**
	 * Return whether the request path targets a Workbench landing page.
	 *
	 * @param path candidate request path
	 * @return {@code true} for Repositories or Connection
	 */
	public boolean isWorkbenchLandingPath(String path) {
		// Only the built-in server and repositories routes qualify; for example, "/NONE/server"
		// reduces to "server" and returns true.
		String pageId = pageIdForPath(path);
		return "server".equals(pageId) || "repositories".equals(pageId);
	}

	/**
	 * Get visible menu item IDs in final order.
	 *
	 * @return final visible menu item IDs
	 */
	public List<String> getVisibleMenuItemIds() {
		// Builds a new list on each call from the already sorted items.
		return visibleMenuItems.stream().map(item -> item.id).toList();
	}

	/**
	 * Get visible menu groups in final order. A group appears only when it contains a visible item.
	 *
	 * @return immutable final visible groups
	 */
	public List<MenuGroup> getVisibleMenuGroups() {
		return visibleMenuGroups;
	}

	/**
	 * Get visible menu items in final order.
	 *
	 * @return immutable visible menu items
	 */
	public List<MenuItem> getVisibleMenuItems() {
		return visibleMenuItems;
	}

	/**
	 * Get every declared query feature ID, built in or consumer-declared.
	 *
	 * @return deterministic feature identifiers
	 */
	public Set<String> getQueryFeatureIds() {
		return queryFeatureIds;
	}

	/**
	 * Return whether a declared query feature is enabled; features are enabled by default.
	 *
	 * @param featureId built-in or consumer-declared feature identifier
	 * @return resolved enabled state
	 */
	public boolean isQueryFeatureEnabled(String featureId) {
		// A malformed or undeclared feature ID throws rather than returning false. The flag is
		// read from the stored properties on each call, so
		// "query.feature.query-explain.enabled=FALSE" yields false.
		validateId(featureId, "Workbench query feature ID");
		if (!queryFeatureIds.contains(featureId)) {
			throw new IllegalArgumentException(
					"Workbench query feature is not built in or consumer-declared: " + featureId);
		}
		return parseBoolean(properties, "query.feature." + featureId + ".enabled", true);
	}

	/**
	 * Get the default limit used when downloading query results.
	 *
	 * @return zero when not configured, otherwise the configured positive limit
	 */
	public int getQueryDownloadDefaultLimit() {
		return queryDownloadDefaultLimit;
	}

	/** Get the deployment-owned default query timeout, if configured. */
	public OptionalInt getQueryDefaultTimeout() {
		return queryDefaultTimeout;
	}

	/** Get the explicit create-template allowlist; empty when none is configured. */
	public Optional<List<String>> getCreateTemplateAllowlist() {
		return createTemplateAllowlist;
	}

	/** Get the deployment-configured namespace mappings. */
	public java.util.Map<String, String> getConfiguredNamespaces() {
		return configuredNamespaces;
	}

	/** Get the fallback namespace mappings, bundled ones when none are configured. */
	public java.util.Map<String, String> getFallbackNamespaces() {
		return fallbackNamespaces;
	}

	/** Get the deployment default theme. */
	public String getDeploymentThemeDefault() {
		return deploymentThemeDefault;
	}

	/**
	 * Return whether every Workbench page is hidden.
	 *
	 * @return {@code true} when the final visible menu is empty
	 */
	public boolean isAllPagesHidden() {
		// Also true when menu.items is absent or every listed item failed a visibility condition.
		return visibleMenuItems.isEmpty();
	}

	/** Validate every policy property, rejecting unknown or undeclared keys. */
	private static void validateProperties(final Properties values, final Set<String> declaredIds,
			final Set<String> knownGroupIds, final Set<String> featureIds) {
		// Keys come from stringPropertyNames, so only String-keyed, String-valued entries are
		// examined.
		for (String key : values.stringPropertyNames()) {
			String value = values.getProperty(key);
			// These list keys are parsed and checked for duplicates and ID format by
			// fromProperties itself.
			if (Set.of(MENU_ITEMS_KEY, MENU_GROUPS_KEY, MENU_CONSUMER_IDS_KEY,
					QUERY_CONSUMER_FEATURE_IDS_KEY).contains(key)) {
				continue;
			}
			if (QUERY_DEFAULT_TIMEOUT_KEY.equals(key)) {
				if (parseInteger(values, key, 0) < 0) {
					throw new IllegalArgumentException(key + " must be zero or a positive integer");
				}
				continue;
			}
			if (CREATE_TEMPLATES_KEY.equals(key)) {
				// Parsed only to fail early on bad types; the result is discarded and parsed again
				// during construction.
				parseCreateTemplateAllowlist(values);
				continue;
			}
			if (QUERY_DOWNLOAD_DEFAULT_LIMIT_KEY.equals(key)) {
				// Only the integer format is checked here; negative values are rejected later in
				// fromProperties.
				parseInteger(values, key, 0);
				continue;
			}
			if (NAMESPACES_KEY.equals(key) || FALLBACK_NAMESPACES_KEY.equals(key)) {
				WorkbenchNamespaces.parse(value, key);
				continue;
			}
			if (DEPLOYMENT_THEME_DEFAULT_KEY.equals(key)) {
				String theme = value.trim().toLowerCase(Locale.ROOT);
				if (!Set.of("system", "light", "dark").contains(theme)) {
					throw new IllegalArgumentException(key + " must be system, light, or dark");
				}
				continue;
			}

			if (key.startsWith("menu.item.")) {
				// Splits at the first dot after the prefix: "menu.item.reports.label" gives
				// ["reports", "label"], while "menu.item.reports" gives one part and is rejected.
				String[] parts = key.substring("menu.item.".length()).split("\\.", 2);
				if (parts.length != 2 || !declaredIds.contains(parts[0])) {
					throw new IllegalArgumentException("Unknown or undeclared Workbench property: " + key);
				}
				switch (parts[1]) {
					case "visible" -> parseBoolean(values, key, true);
					case "order" -> parseInteger(values, key, 0);
					case "href" -> validateHref(parts[0], value.trim());
					// A blank route is accepted and means the item claims no path, because
					// collectCustomRoutes skips empty routes.
					case "route" -> {
						if (!value.isBlank()) {
							validateRoute(parts[0], value.trim());
						}
					}
					case "group" -> {
						// The group must be a valid ID and a known group; visibility later
						// additionally requires it to be listed in menu.groups.
						validateId(value.trim(), "Workbench menu item group ID");
						if (!knownGroupIds.contains(value.trim())) {
							throw new IllegalArgumentException("Workbench menu item group is not built in or declared in menu.groups: "
									+ value.trim());
						}
					}
					case "label" -> {
						if (value.isBlank()) {
							throw new IllegalArgumentException(key + " must not be blank");
						}
					}
					// Icons accept any value, including blank.
					case "icon" -> {
					}
					default -> throw new IllegalArgumentException("Unknown Workbench menu item property: " + key);
				}
				continue;
			}
			if (key.startsWith("menu.group.")) {
				String[] parts = key.substring("menu.group.".length()).split("\\.", 2);
				// Built-in groups are accepted here even when menu.groups omits them.
				if (parts.length != 2 || !knownGroupIds.contains(parts[0])) {
					throw new IllegalArgumentException("Unknown or undeclared Workbench property: " + key);
				}
				switch (parts[1]) {
					case "visible" -> parseBoolean(values, key, false);
					case "order" -> parseInteger(values, key, 0);
					case "label" -> {
						if (value.isBlank()) {
							throw new IllegalArgumentException(key + " must not be blank");
						}
					}
					case "icon" -> {
					}
					default -> throw new IllegalArgumentException("Unknown Workbench menu group property: " + key);
				}
				continue;
			}
			if (key.startsWith("page.")) {
				String[] parts = key.substring("page.".length()).split("\\.", 2);
				// Only the exact form page.<declared id>.enabled is accepted; "page.query" or
				// "page.query.visible" fail.
				if (parts.length != 2 || !"enabled".equals(parts[1]) || !declaredIds.contains(parts[0])) {
					throw new IllegalArgumentException("Unknown or undeclared Workbench property: " + key);
				}
				parseBoolean(values, key, true);
				continue;
			}
			if (key.startsWith("query.feature.")) {
				String[] parts = key.substring("query.feature.".length()).split("\\.", 2);
				if (parts.length != 2 || !"enabled".equals(parts[1]) || !featureIds.contains(parts[0])) {
					throw new IllegalArgumentException("Unknown or undeclared Workbench property: " + key);
				}
				parseBoolean(values, key, true);
				continue;
			}
			// Any other key, such as a misspelled prefix, is rejected.
			throw new IllegalArgumentException("Unknown Workbench property: " + key);
		}
	}

	/**
	 * Walks the declared consumer IDs in declaration order and derives each route from its
	 * property, or else from the href path. With no properties, "reports" gets href "/reports" and
	 * route key "reports". Several IDs may share one key, and routing then requires all of them to
	 * be visible.
	 */
	private static Map<String, List<String>> collectCustomRoutes(Properties values, Set<String> declaredIds) {
		Map<String, List<String>> routes = new LinkedHashMap<>();
		for (String id : declaredIds) {
			if (BUILT_IN_IDS.contains(id)) {
				continue;
			}
			String href = property(values, "menu.item." + id + ".href", defaultCustomHref(id)).trim();
			String route = property(values, "menu.item." + id + ".route", defaultCustomRoute(href)).trim();
			// An empty route registers nothing; this happens for an absolute https href without an
			// explicit route.
			if (!route.isEmpty()) {
				validateRoute(id, route);
				String routeKey = normalizeRoutePath(route);
				routes.computeIfAbsent(routeKey, ignored -> new ArrayList<>()).add(id);
			}
		}
		return routes;
	}

	/**
	 * An absent key gives an empty list; repeated or malformed IDs throw.
	 */
	private static List<String> parseDeclaredIds(Properties values, String key) {
		List<String> declared = parseList(values.getProperty(key, ""), key);
		assertUnique(declared, key);
		for (String id : declared) {
			validateId(id, key);
		}
		return declared;
	}

	/** Parse and validate the optional create-template allowlist. */
	private static Optional<List<String>> parseCreateTemplateAllowlist(final Properties values) {
		// A null or blank value yields an empty list, which maps to Optional.empty instead of an
		// empty allowlist.
		List<String> types = parseList(values.getProperty(CREATE_TEMPLATES_KEY), CREATE_TEMPLATES_KEY);
		if (types.isEmpty()) {
			return Optional.empty();
		}
		for (String type : types) {
			if (!CREATE_TEMPLATE_TYPE_PATTERN.matcher(type).matches()) {
				throw new IllegalArgumentException(CREATE_TEMPLATES_KEY
						+ " contains an invalid template type '" + type
						+ "': use letters, digits, '.', '_' and '-'");
			}
		}
		// Duplicates are checked after the format check, so "a a" fails as a duplicate while "a/b"
		// fails on format first.
		assertUnique(types, CREATE_TEMPLATES_KEY);
		for (String type : types) {
			// Every type except "federate" must be a known create template.
			if (!"federate".equals(type)) {
				CreateServlet.requireCreateTemplate(type);
			}
		}
		// Returns an unmodifiable copy; the constructor copies it again with List.copyOf.
		return Optional.of(Collections.unmodifiableList(new ArrayList<>(types)));
	}

	private static void assertUnique(List<String> values, String key) {
		// Compares set size with list size: [a, b, a] gives 2 against 3 and throws.
		if (new HashSet<>(values).size() != values.size()) {
			throw new IllegalArgumentException(key + " contains duplicate IDs");
		}
	}

	/**
	 * Arguments are id, group, route, href, label and icon, and insertion order fixes the order of
	 * BUILT_IN_IDS. Repositories and Connection use hrefs under "/NONE/" that differ from their
	 * routes, and landingPathFor returns those hrefs.
	 */
	private static Map<String, PageDefinition> builtInPages() {
		Map<String, PageDefinition> pages = new LinkedHashMap<>();
		addPage(pages, "query", "explore", "query", "query", "Query", "query");
		addPage(pages, "saved-queries", "explore", "saved-queries", "saved-queries", "Saved queries", "saved");
		addPage(pages, "explore", "explore", "explore", "explore", "Explore", "explore");
		addPage(pages, "graph", "explore", "graph", "graph", "Graph", "graph");
		addPage(pages, "summary", "explore", "summary", "summary", "Summary", "summary");
		addPage(pages, "config", "explore", "config", "config", "Configuration", "information");
		addPage(pages, "namespaces", "explore", "namespaces", "namespaces", "Namespaces", "namespaces");
		addPage(pages, "contexts", "explore", "contexts", "contexts", "Named Graphs", "contexts");
		addPage(pages, "types", "explore", "types", "types", "Types", "types");
		addPage(pages, "add", "modify", "add", "add", "Add RDF", "add");
		addPage(pages, "export", "modify", "export", "export", "Export", "export");
		addPage(pages, "update", "modify", "update", "update", "SPARQL Update", "update");
		addPage(pages, "remove", "modify", "remove", "remove", "Remove", "remove");
		addPage(pages, "clear", "modify", "clear", "clear", "Clear", "clear");
		addPage(pages, "repositories", "repositories", "repositories", "/NONE/repositories", "Repositories",
				"repository");
		addPage(pages, "create", "repositories", "create", "create", "Create repository", "create");
		addPage(pages, "delete", "repositories", "delete", "delete", "Delete repository", "delete");
		addPage(pages, "server", "repositories", "server", "/NONE/server", "Connection", "server");
		addPage(pages, "information", "system", "information", "information", "Information", "information");
		return Collections.unmodifiableMap(pages);
	}

	/**
	 * Builds a new map on each call; it has no "custom" entry, so consumer groups fall back to
	 * their ID as the label.
	 */
	private static Map<String, PageGroupDefinition> builtInGroups() {
		Map<String, PageGroupDefinition> groups = new LinkedHashMap<>();
		groups.put("explore", new PageGroupDefinition("Repository", "explore"));
		groups.put("modify", new PageGroupDefinition("Data", "modify"));
		groups.put("repositories", new PageGroupDefinition("Server", "repository"));
		groups.put("system", new PageGroupDefinition("System", "system"));
		groups.put("server", new PageGroupDefinition("Connection", "server"));
		return groups;
	}

	/**
	 * The Connection page ("server") has no servlet entry, so requests for it are checked by path
	 * only.
	 */
	private static Map<Class<?>, String> builtInServletIds() {
		Map<Class<?>, String> servlets = new HashMap<>();
		servlets.put(SummaryServlet.class, "summary");
		servlets.put(ConfigServlet.class, "config");
		servlets.put(RepositoriesServlet.class, "repositories");
		servlets.put(CreateServlet.class, "create");
		servlets.put(DeleteServlet.class, "delete");
		servlets.put(NamespacesServlet.class, "namespaces");
		servlets.put(ContextsServlet.class, "contexts");
		servlets.put(TypesServlet.class, "types");
		servlets.put(ExploreServlet.class, "explore");
		servlets.put(GraphServlet.class, "graph");
		servlets.put(QueryServlet.class, "query");
		servlets.put(SavedQueriesServlet.class, "saved-queries");
		servlets.put(ExportServlet.class, "export");
		servlets.put(UpdateServlet.class, "update");
		servlets.put(AddServlet.class, "add");
		servlets.put(RemoveServlet.class, "remove");
		servlets.put(ClearServlet.class, "clear");
		servlets.put(InformationServlet.class, "information");
		return Collections.unmodifiableMap(servlets);
	}

	private static String canonicalPageId(Class<?> servletType) {
		// Interfaces are not consulted, and a null type returns null immediately.
		for (Class<?> type = servletType; type != null; type = type.getSuperclass()) {
			String id = BUILT_IN_SERVLET_IDS.get(type);
			if (id != null) {
				return id;
			}
		}
		return null;
	}

	private static void addPage(Map<String, PageDefinition> pages, String id, String group, String route,
			String href, String label, String icon) {
		// A later call with the same ID replaces the earlier definition.
		pages.put(id, new PageDefinition(id, group, route, href, label, icon));
	}

	/**
	 * Reverse lookup from route to ID. If two pages shared a route, the later one in
	 * BUILT_IN_PAGES would win.
	 */
	private static Map<String, String> builtInRouteIds() {
		Map<String, String> routes = new HashMap<>();
		for (PageDefinition page : BUILT_IN_PAGES.values()) {
			routes.put(page.route, page.id);
		}
		return Collections.unmodifiableMap(routes);
	}

	/**
	 * A built-in route takes precedence; otherwise the result is the first consumer ID on the
	 * longest matching custom route, or null when nothing matches.
	 */
	private String pageIdForPath(String path) {
		String builtInId = BUILT_IN_ROUTE_IDS.get(normalizeRoute(path));
		if (builtInId != null) {
			return builtInId;
		}
		List<String> aliases = customRouteIds(path);
		return aliases.isEmpty() ? null : aliases.get(0);
	}

	private boolean isPageVisibleInContext(String pageId, LandingContext context) {
		PageDefinition definition = BUILT_IN_PAGES.get(pageId);
		MenuItem item = visibleMenuItemsById.get(pageId);
		// Built-in pages use their static group even when hidden. A consumer page resolves a group
		// only when visible and otherwise gets "", which counts as a non-workbench page.
		String group = definition == null ? item == null ? "" : item.group : definition.group;
		boolean workbenchPage = "server".equals(group) || "repositories".equals(group);
		// WORKBENCH accepts only pages in the server or repositories groups; REPOSITORY accepts
		// all others.
		return context == LandingContext.WORKBENCH ? workbenchPage : !workbenchPage;
	}

	/**
	 * "summary" gives "/summary", "server" gives "/NONE/server", and a non-built-in ID gives null.
	 */
	private static String landingPathFor(String pageId) {
		PageDefinition page = BUILT_IN_PAGES.get(pageId);
		if (page == null) {
			return null;
		}
		if ("server".equals(pageId) || "repositories".equals(pageId)) {
			return page.href;
		}
		return page.route.startsWith("/") ? page.route : "/" + page.route;
	}

	/**
	 * Shared by the global item list and each group's items so both orders agree.
	 */
	private static Comparator<MenuItem> menuItemOrder() {
		return Comparator.comparingInt((MenuItem item) -> item.order)
				.thenComparingInt(item -> item.position)
				.thenComparing(item -> item.id);
	}

	/**
	 * stringPropertyNames also includes keys from a defaults chain, so the copy is flat and
	 * independent of the source.
	 */
	private static Properties copyProperties(Properties source) {
		Properties copy = new Properties();
		for (String key : source.stringPropertyNames()) {
			copy.setProperty(key, source.getProperty(key));
		}
		return copy;
	}

	private static String defaultCustomHref(String id) {
		return "/" + id;
	}

	/**
	 * "/reports?x=1" gives "/reports" and "reports" stays "reports". An absolute or
	 * protocol-relative href, or an unparseable one, gives "", meaning no route.
	 */
	private static String defaultCustomRoute(String href) {
		try {
			URI uri = new URI(href);
			if (uri.getScheme() != null || uri.getRawAuthority() != null
					|| uri.getPath() == null || uri.getPath().isEmpty()) {
				return "";
			}
			return uri.getPath();
		} catch (URISyntaxException e) {
			return "";
		}
	}

	/**
	 * Splits on any run of commas and whitespace: "a, b\tc,,d" gives [a, b, c, d]. The blank check
	 * drops the empty token left by a leading comma, as in ",a".
	 */
	private static List<String> parseList(String value, String key) {
		if (value == null || value.isBlank()) {
			return List.of();
		}
		String[] tokens = value.trim().split("[,\\s]+");
		List<String> result = new ArrayList<>(tokens.length);
		for (String token : tokens) {
			if (!token.isBlank()) {
				result.add(token.trim());
			}
		}
		return result;
	}

	/**
	 * Only an absent key falls back to the default; an empty value is returned unchanged.
	 */
	private static String property(Properties values, String key, String defaultValue) {
		String value = values.getProperty(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * Case and surrounding spaces are ignored, so " FALSE " is accepted, while "yes" or an empty
	 * value throws.
	 */
	private static boolean parseBoolean(Properties values, String key, boolean defaultValue) {
		String value = values.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		if ("true".equalsIgnoreCase(value.trim())) {
			return true;
		}
		if ("false".equalsIgnoreCase(value.trim())) {
			return false;
		}
		throw new IllegalArgumentException(key + " must be true or false");
	}

	/**
	 * " 30 " gives 30, while "1.5" or a value beyond the int range throws, with the
	 * NumberFormatException kept as the cause.
	 */
	private static int parseInteger(Properties values, String key, int defaultValue) {
		String value = values.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(key + " must be an integer", e);
		}
	}

	private static boolean isValidId(String id) {
		return id != null && ID_PATTERN.matcher(id).matches();
	}

	private static void validateId(String id, String context) {
		if (!isValidId(id)) {
			throw new IllegalArgumentException("Invalid " + context + ": " + id);
		}
	}

	/**
	 * A path ending in the internal namespaces path collapses to it, so
	 * "/repositories/r1/_internal/namespaces" gives "_internal/namespaces". Otherwise only the
	 * last segment remains.
	 */
	private static String normalizeRoute(String path) {
		String candidate = normalizeRoutePath(path);
		if (candidate.equals(INTERNAL_NAMESPACES_PATH.substring(1))
				|| candidate.endsWith(INTERNAL_NAMESPACES_PATH)) {
			return INTERNAL_NAMESPACES_PATH.substring(1);
		}
		if (candidate.isEmpty()) {
			return "";
		}
		int separator = candidate.lastIndexOf('/');
		return separator < 0 ? candidate : candidate.substring(separator + 1);
	}

	/**
	 * The query is cut before the fragment, then all trailing and leading slashes are removed: "
	 * //a/b/?x#y" becomes "a/b", and "/" becomes "".
	 */
	private static String normalizeRoutePath(String path) {
		String candidate = path == null ? "" : path.trim();
		int query = candidate.indexOf('?');
		if (query >= 0) {
			candidate = candidate.substring(0, query);
		}
		int fragment = candidate.indexOf('#');
		if (fragment >= 0) {
			candidate = candidate.substring(0, fragment);
		}
		while (candidate.endsWith("/") && !candidate.isEmpty()) {
			candidate = candidate.substring(0, candidate.length() - 1);
		}
		if (candidate.isEmpty()) {
			return "";
		}
		return candidate.replaceFirst("^/+", "");
	}

	/**
	 * True when no consumer item claims the path or every claimer is visible.
	 */
	private boolean areCustomAliasesVisible(String path) {
		List<String> aliases = customRouteIds(path);
		return aliases.isEmpty() || aliases.stream().allMatch(visibleMenuItemsById::containsKey);
	}

	/**
	 * The longest declared route matching on a segment boundary wins. With "tools" and "ext/tools"
	 * declared, "/r/ext/tools" picks "ext/tools", and "/r/mytools" matches neither because of the
	 * "/" prefix check.
	 */
	private List<String> customRouteIds(String path) {
		String routePath = normalizeRoutePath(path);
		List<String> matchingIds = List.of();
		int longestMatch = -1;
		for (Map.Entry<String, List<String>> entry : customRoutesByPath.entrySet()) {
			String declaredRoute = entry.getKey();
			if ((routePath.equals(declaredRoute) || routePath.endsWith("/" + declaredRoute))
					&& declaredRoute.length() > longestMatch) {
				matchingIds = entry.getValue();
				longestMatch = declaredRoute.length();
			}
		}
		return matchingIds;
	}

	private static void validateRoute(String id, String route) {
		try {
			URI uri = new URI(route);
			if (uri.getScheme() != null || uri.getRawAuthority() != null || uri.isOpaque()
					|| uri.getQuery() != null || uri.getFragment() != null
					|| uri.getPath() == null || uri.getPath().isEmpty()
					|| route.indexOf('\\') >= 0
					|| containsEncodedSeparator(uri.getRawPath())) {
				throw new IllegalArgumentException("Invalid Workbench route for " + id + ": " + route);
			}
			// Catches dot segments anywhere, such as "a/./b", not only at the start.
			for (String segment : uri.getPath().split("/")) {
				if (".".equals(segment) || "..".equals(segment)) {
					throw new IllegalArgumentException("Invalid Workbench route for " + id + ": " + route);
				}
			}
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid Workbench route for " + id + ": " + route, e);
		}
	}

	/**
	 * An href is either an absolute http or https link, or a local path that follows the route
	 * rules except that a query or fragment is allowed.
	 */
	private static void validateHref(String id, String href) {
		if (href.isEmpty()) {
			throw new IllegalArgumentException("Workbench menu href must not be empty: " + id);
		}
		// Control characters such as a tab or newline are rejected before URI parsing.
		for (int i = 0; i < href.length(); i++) {
			if (Character.isISOControl(href.charAt(i))) {
				throw new IllegalArgumentException("Workbench menu href contains a control character: " + id);
			}
		}
		try {
			URI uri = new URI(href);
			if (uri.getScheme() != null) {
				String scheme = uri.getScheme();
				if ((!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
						|| uri.getHost() == null || uri.getRawUserInfo() != null
						|| containsEncodedSeparator(uri.getRawPath())) {
					throw new IllegalArgumentException("Unsafe Workbench menu href for " + id + ": " + href);
				}
				return;
			}
			// Menu entries are local application paths, never protocol-relative URLs.
			if (uri.isOpaque() || uri.getRawAuthority() != null || uri.getPath() == null
					|| uri.getPath().isEmpty() || href.indexOf('\\') >= 0
					|| containsEncodedSeparator(uri.getRawPath())) {
				throw new IllegalArgumentException("Unsafe Workbench menu href for " + id + ": " + href);
			}
			for (String segment : uri.getPath().split("/")) {
				if (".".equals(segment) || "..".equals(segment)) {
					throw new IllegalArgumentException("Unsafe Workbench menu href for " + id + ": " + href);
				}
			}
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid Workbench menu href for " + id + ": " + href, e);
		}
	}

	/**
	 * Checks in lower case, so "%2F" and "%2f" (slash) and "%5C" (backslash) are all caught.
	 */
	private static boolean containsEncodedSeparator(String rawPath) {
		if (rawPath == null) {
			return false;
		}
		String lower = rawPath.toLowerCase(Locale.ROOT);
		return lower.contains("%2f") || lower.contains("%5c");
	}

	/**
	 * Context to use when the current Workbench landing page is not allowed.
	 */
	public enum LandingContext {
		/**
		 * Server administration landing.
		 */
		WORKBENCH,
		/**
		 * Repository-data landing.
		 */
		REPOSITORY
	}

	/**
	 * Immutable resolved menu item.
	 */
	public static final class MenuItem {

		private final String id;

		private final String label;

		private final String href;

		private final String group;

		private final String icon;

		private final int order;

		/**
		 * The item's index in menu.items, used only for tie-breaking and not exposed.
		 */
		private final int position;

		/**
		 * Private so that only fromProperties creates items, after validation.
		 */
		private MenuItem(String id, String label, String href, String group, String icon, int order, int position) {
			this.id = id;
			this.label = label;
			this.href = href;
			this.group = group;
			this.icon = icon;
			this.order = order;
			this.position = position;
		}

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}

		public String getHref() {
			return href;
		}

		public String getGroup() {
			return group;
		}

		public String getIcon() {
			return icon;
		}

		public int getOrder() {
			return order;
		}
	}

	/**
	 * Immutable resolved menu group containing only visible items.
	 */
	public static final class MenuGroup {

		private final String id;

		private final String label;

		private final String icon;

		private final int order;

		/**
		 * The group's index in menu.groups or the default list, used only for tie-breaking.
		 */
		private final int position;

		/**
		 * Already sorted by menuItemOrder before construction, and copied so later list changes
		 * have no effect.
		 */
		private final List<MenuItem> items;

		private MenuGroup(String id, String label, String icon, int order, int position, List<MenuItem> items) {
			this.id = id;
			this.label = label;
			this.icon = icon;
			this.order = order;
			this.position = position;
			this.items = List.copyOf(items);
		}

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}

		public String getIcon() {
			return icon;
		}

		public int getOrder() {
			return order;
		}

		public List<MenuItem> getItems() {
			return items;
		}
	}

	private static final class PageDefinition {

		private final String id;

		private final String group;

		/**
		 * The final path segment that BUILT_IN_ROUTE_IDS maps back to this page.
		 */
		private final String route;

		/**
		 * Default menu link for the page, overridable by menu.item.<id>.href.
		 */
		private final String href;

		private final String label;

		private final String icon;

		private PageDefinition(String id, String group, String route, String href, String label, String icon) {
			this.id = id;
			this.group = group;
			this.route = route;
			this.href = href;
			this.label = label;
			this.icon = icon;
		}
	}

	private static final class PageGroupDefinition {

		/**
		 * Default label and icon for a built-in group, overridable by menu.group.<id>.label and
		 * .icon.
		 */
		private final String label;

		private final String icon;

		private PageGroupDefinition(String label, String icon) {
			this.label = label;
			this.icon = icon;
		}
	}

}
