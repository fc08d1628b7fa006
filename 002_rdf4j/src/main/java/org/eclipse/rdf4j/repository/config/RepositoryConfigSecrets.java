/*
 * Hides stored passwords in repository configuration RDF and later puts them back. redact swaps
 * each secret value for a typed REDACTED literal, and publicProjection and the contains methods
 * inspect models for secrets or markers. carryForwardMarkers copies markers into an edited model,
 * and restore replaces markers with the persisted secret. Both match nodes by path: paths walks
 * from the node whose ID literal equals the repository ID through the LINKS predicates, keying
 * each node by its chain of link and type values. destination compares the URL and username
 * settings, so a marker is resolved only while those settings are unchanged.
 */
package org.eclipse.rdf4j.repository.config;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;

/** Shared marker, redaction, and restoration for stored repository credentials. */
@InternalUseOnly
public final class RepositoryConfigSecrets {

	/**
	 * isMarker looks only at this datatype and ignores the label. carryForwardMarkers and restore
	 * still reject any marker literal that is not exactly REDACTED.
	 */
	private static final IRI REDACTED_DATATYPE = iri("tag:rdf4j.org,2023:config/redactedSecret");
	private static final Literal REDACTED = SimpleValueFactory.getInstance().createLiteral("REDACTED",
			REDACTED_DATATYPE);
	private static final String ELASTICSEARCH_PASSWORD = "elasticsearch-password";
	private static final String HTTP_PASSWORD = "http-password";
	/**
	 * Current and legacy predicate IRIs map to one shared key, so a secret stored under one
	 * vocabulary matches a replacement under the other.
	 */
	private static final Map<IRI, String> SECRET_KEYS = Map.of(
			iri("tag:rdf4j.org,2023:config/lucene.elasticsearch.http.password"), ELASTICSEARCH_PASSWORD,
			iri("http://www.openrdf.org/config/sail/lucene#elasticsearch.http.password"), ELASTICSEARCH_PASSWORD,
			CONFIG.Http.password, HTTP_PASSWORD,
			iri("http://www.openrdf.org/config/repository/http#password"), HTTP_PASSWORD);
	private static final Map<IRI, String> DESTINATION_KEYS = destinationKeys();
	/**
	 * Legacy link predicates map to their current form, so a path built from an old-vocabulary
	 * config equals the path built from a new one.
	 */
	private static final Map<IRI, IRI> LINKS = Map.of(
			CONFIG.Rep.impl, CONFIG.Rep.impl, RepositoryConfigSchema.REPOSITORYIMPL, CONFIG.Rep.impl,
			CONFIG.Sail.impl, CONFIG.Sail.impl,
			iri("http://www.openrdf.org/config/repository/sail#sailImpl"), CONFIG.Sail.impl,
			CONFIG.delegate, CONFIG.delegate, RepositoryConfigSchema.DELEGATE, CONFIG.delegate,
			iri("http://www.openrdf.org/config/sail#delegate"), CONFIG.delegate);
	/**
	 * The values of these predicates become part of each path step, so changing a sail type
	 * changes the path even when the link stays the same.
	 */
	private static final Set<IRI> TYPE_PREDICATES = Set.of(
			CONFIG.Rep.type, RepositoryConfigSchema.REPOSITORYTYPE,
			CONFIG.Sail.type, iri("http://www.openrdf.org/config/sail#sailType"));

	private record Step(IRI link, Set<Value> types) {
	}

	/**
	 * Immutable chain from a node back to ROOT. child computes the hash once as 31 * parent hash +
	 * step hash; for example, a first-level key hashes to 31 + step.hashCode(). equals walks the
	 * chain only after depth and hash already match.
	 */
	private static final class PathKey {
		private static final PathKey ROOT = new PathKey(null, null, 1, 0);

		private final PathKey parent;
		private final Step step;
		private final int hash;
		private final int depth;

		private PathKey(PathKey parent, Step step, int hash, int depth) {
			this.parent = parent;
			this.step = step;
			this.hash = hash;
			this.depth = depth;
		}

		private PathKey child(Step childStep) {
			return new PathKey(this, childStep, 31 * hash + childStep.hashCode(), depth + 1);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (!(object instanceof PathKey other) || depth != other.depth || hash != other.hash) {
				return false;
			}
			PathKey left = this;
			PathKey right = other;
			// Equal depth makes both chains reach ROOT at the same time, so right has a parent
			// wherever left does.
			while (left.depth > 0) {
				if (!left.step.equals(right.step)) {
					return false;
				}
				left = left.parent;
				right = right.parent;
			}
			return true;
		}
	}

	/**
	 * byNode keeps the first path found for each node, and byPath keeps the first node found for
	 * each path. ambiguous marks nodes reached by two different paths, and ambiguousPaths marks
	 * paths shared by two different nodes.
	 */
	private static final class Paths {
		private final Map<Resource, PathKey> byNode = new HashMap<>();
		private final Map<PathKey, Resource> byPath = new HashMap<>();
		private final Set<Resource> ambiguous = new HashSet<>();
		private final Set<PathKey> ambiguousPaths = new HashSet<>();
	}

	private RepositoryConfigSecrets() {
	}

	/** Replaces plaintext secrets in the model with explicit redaction markers. */
	public static void redact(Model model) {
		// Iterates over a snapshot because the loop removes and adds statements. Subject,
		// predicate and context are kept.
		for (Statement statement : new ArrayList<>(model)) {
			if (SECRET_KEYS.containsKey(statement.getPredicate())) {
				model.remove(statement);
				model.add(statement.getSubject(), statement.getPredicate(), REDACTED, statement.getContext());
			}
		}
	}

	/** Returns a copy of the model without credentials or redaction markers. */
	public static Model publicProjection(Model model) {
		Model projection = new LinkedHashModel(model);
		projection.removeIf(statement -> SECRET_KEYS.containsKey(statement.getPredicate())
				|| isMarker(statement.getObject()));
		return projection;
	}

	/** Returns whether a model contains an RDF4J credential marker. */
	public static boolean containsMarker(Model model) {
		return model.stream().anyMatch(statement -> isMarker(statement.getObject()));
	}

	/**
	 * True when a secret predicate carries a real value rather than a marker.
	 */
	public static boolean containsPlainSecret(Model model) {
		return model.stream().anyMatch(statement -> SECRET_KEYS.containsKey(statement.getPredicate())
				&& !isMarker(statement.getObject()));
	}

	/** Copies unchanged credential markers from the current model into the edited model. */
	public static void carryForwardMarkers(Model publicCurrent, Model edited, String repositoryID) {
		// A plaintext secret here means the current view was not redacted, so markers alone cannot
		// stand for the stored values.
		if (containsPlainSecret(publicCurrent)) {
			throw new RepositoryConfigException("The remote Server does not provide a redacted credential view. "
					+ "Updating this configuration could erase a stored credential.");
		}
		// The edited model may not contain markers of its own; only markers from publicCurrent are
		// copied.
		rejectMarkers(edited);
		if (!containsMarker(publicCurrent)) {
			return;
		}
		Paths currentPaths = paths(publicCurrent, repositoryID);
		Paths editedPaths = paths(edited, repositoryID);
		for (Statement marker : publicCurrent) {
			if (!isMarker(marker.getObject())) {
				continue;
			}
			String key = SECRET_KEYS.get(marker.getPredicate());
			if (key == null || !REDACTED.equals(marker.getObject())) {
				throw invalidMarker();
			}
			PathKey path = currentPaths.byNode.get(marker.getSubject());
			// A marker carries forward only when its node has a single path that no other node
			// shares in the current model.
			if (path == null || currentPaths.ambiguous.contains(marker.getSubject())
					|| currentPaths.ambiguousPaths.contains(path)) {
				throw invalidMarker();
			}
			Resource editedNode = editedPaths.byPath.get(path);
			if (editedNode == null || editedPaths.ambiguous.contains(editedNode)
					|| editedPaths.ambiguousPaths.contains(path)) {
				// When the node moved or became ambiguous, the edit is accepted only if the edited
				// model supplies a new value for the same key on any node.
				boolean replacement = edited.stream().anyMatch(statement -> key.equals(SECRET_KEYS.get(statement
						.getPredicate())));
				if (!replacement) {
					throw new RepositoryConfigException("An explicit credential is required when its "
							+ "configuration path changes.");
				}
				continue;
			}
			// Counts new values for this key on the matched node. Exactly one means the user
			// supplied a new secret, so nothing is copied; more than one is rejected.
			long replacements = edited.stream().filter(statement -> statement.getSubject().equals(editedNode)
					&& key.equals(SECRET_KEYS.get(statement.getPredicate()))).count();
			if (replacements > 1) {
				throw invalidMarker();
			}
			if (replacements == 1) {
				continue;
			}
			// Missing settings are left out of the signature, so two nodes that both lack a URL
			// compare equal.
			if (!destination(publicCurrent, marker.getSubject(), key).equals(destination(edited, editedNode, key))) {
				throw new RepositoryConfigException("An explicit credential is required when its remote "
						+ "destination changes.");
			}
			// The original predicate and context are reused, so a legacy predicate stays legacy.
			edited.add(editedNode, marker.getPredicate(), marker.getObject(), marker.getContext());
		}
	}

	/** Replaces markers in a submitted config with the matching secret in the original config. */
	public static void restore(Model submitted, String repositoryID, RepositoryConfig persisted) {
		// Returning early lets configs without markers be submitted without any persisted config.
		if (submitted.stream().noneMatch(statement -> isMarker(statement.getObject()))) {
			return;
		}
		if (persisted == null || !repositoryID.equals(persisted.getID())) {
			throw invalidMarker();
		}
		Model original = new LinkedHashModel();
		persisted.export(original);
		Paths submittedPaths = paths(submitted, repositoryID);
		Paths originalPaths = paths(original, repositoryID);
		// Iterates over a snapshot because each marker is removed and its replacement added inside
		// the loop.
		for (Statement marker : new ArrayList<>(submitted)) {
			if (!isMarker(marker.getObject())) {
				continue;
			}
			String key = SECRET_KEYS.get(marker.getPredicate());
			if (key == null || !REDACTED.equals(marker.getObject())) {
				throw invalidMarker();
			}
			PathKey path = submittedPaths.byNode.get(marker.getSubject());
			if (path == null || submittedPaths.ambiguous.contains(marker.getSubject())) {
				throw invalidMarker();
			}
			Resource originalNode = originalPaths.byPath.get(path);
			if (originalNode == null || originalPaths.ambiguous.contains(originalNode)
					|| originalPaths.ambiguousPaths.contains(path)) {
				throw invalidMarker();
			}
			if (!destination(original, originalNode, key)
					.equals(destination(submitted, marker.getSubject(), key))) {
				throw new RepositoryConfigException("A redacted credential cannot be reused with a changed remote "
						+ "destination.");
			}
			// Collects every persisted value for this key on the original node under either
			// vocabulary. Exactly one must exist, and the submitted node must hold only the marker
			// for this key, so a marker next to a typed password is rejected.
			Set<Value> values = new HashSet<>();
			for (Statement statement : original.filter(originalNode, null, null)) {
				if (key.equals(SECRET_KEYS.get(statement.getPredicate()))) {
					values.add(statement.getObject());
				}
			}
			if (values.size() != 1 || submitted.stream().filter(statement -> statement.getSubject()
					.equals(marker.getSubject()) && key.equals(SECRET_KEYS.get(statement.getPredicate()))).count()
					!= 1) {
				throw invalidMarker();
			}
			submitted.remove(marker);
			submitted.add(marker.getSubject(), marker.getPredicate(), values.iterator().next(), marker.getContext());
		}
	}

	/** Rejects an untrusted model that tries to submit a credential marker. */
	public static void rejectMarkers(Model model) {
		if (model.stream().anyMatch(statement -> isMarker(statement.getObject()))) {
			throw invalidMarker();
		}
	}

	private static boolean isMarker(Value value) {
		return value instanceof Literal literal && REDACTED_DATATYPE.equals(literal.getDatatype());
	}

	/**
	 * Builds a map from property name to the set of values for the settings that identify where
	 * the credential is sent. For http-password, for example, the result is {http.url: {url},
	 * http.username: {name}}.
	 */
	private static Map<String, Set<Value>> destination(Model model, Resource node, String secretKey) {
		Set<String> relevant = HTTP_PASSWORD.equals(secretKey)
				? Set.of("http.url", "http.username")
				: Set.of("lucene.index", "lucene.transport", "lucene.elasticsearch.http.scheme",
						"lucene.elasticsearch.http.pathPrefix", "lucene.elasticsearch.sslEnabled",
						"lucene.elasticsearch.http.ssl.enabled", "lucene.elasticsearch.http.username");
		Map<String, Set<Value>> signature = new HashMap<>();
		for (Statement statement : model.filter(node, null, null)) {
			String property = DESTINATION_KEYS.get(statement.getPredicate());
			if (property != null && relevant.contains(property)) {
				signature.computeIfAbsent(property, ignored -> new HashSet<>()).add(statement.getObject());
			}
		}
		return signature;
	}

	/**
	 * Registers both the current and the legacy IRI for each lucene setting under one key with a
	 * "lucene." prefix.
	 */
	private static Map<IRI, String> destinationKeys() {
		Map<IRI, String> keys = new HashMap<>();
		for (String name : List.of("index", "transport", "elasticsearch.http.scheme",
				"elasticsearch.http.pathPrefix", "elasticsearch.sslEnabled",
				"elasticsearch.http.ssl.enabled", "elasticsearch.http.username")) {
			String key = "lucene." + name;
			keys.put(iri("tag:rdf4j.org,2023:config/" + key), key);
			keys.put(iri("http://www.openrdf.org/config/sail/lucene#" + name), key);
		}
		keys.put(CONFIG.Http.url, "http.url");
		keys.put(iri("http://www.openrdf.org/config/repository/http#repositoryURL"), "http.url");
		keys.put(CONFIG.Http.username, "http.username");
		keys.put(iri("http://www.openrdf.org/config/repository/http#username"), "http.username");
		return Map.copyOf(keys);
	}

	/**
	 * Exactly one subject must carry the ID under either ID predicate; zero or several roots
	 * throw. The walk is breadth-first from that root.
	 */
	private static Paths paths(Model model, String repositoryID) {
		Set<Resource> roots = new HashSet<>();
		for (Statement statement : model) {
			if ((CONFIG.Rep.id.equals(statement.getPredicate())
					|| RepositoryConfigSchema.REPOSITORYID.equals(statement.getPredicate()))
					&& statement.getObject() instanceof Literal id
					&& repositoryID.equals(id.getLabel())) {
				roots.add(statement.getSubject());
			}
		}
		if (roots.size() != 1) {
			throw invalidMarker();
		}
		Paths paths = new Paths();
		Resource root = roots.iterator().next();
		paths.byNode.put(root, PathKey.ROOT);
		paths.byPath.put(PathKey.ROOT, root);
		ArrayDeque<Resource> queue = new ArrayDeque<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			Resource parent = queue.remove();
			for (Statement statement : model.filter(parent, null, null)) {
				IRI link = LINKS.get(statement.getPredicate());
				if (link == null || !(statement.getObject() instanceof Resource child)) {
					continue;
				}
				// A child's path extends its parent's first-found path with the normalized link
				// and the child's type values.
				PathKey path = paths.byNode.get(parent).child(new Step(link, types(model, child)));
				Resource priorAtPath = paths.byPath.putIfAbsent(path, child);
				if (priorAtPath != null && !priorAtPath.equals(child)) {
					paths.ambiguousPaths.add(path);
				}
				// A node is queued only the first time it is seen, so cycles end. A later,
				// different path marks the node ambiguous instead of walking it again.
				PathKey priorPath = paths.byNode.putIfAbsent(child, path);
				if (priorPath != null && !priorPath.equals(path)) {
					paths.ambiguous.add(child);
				} else if (priorPath == null) {
					queue.add(child);
				}
			}
		}
		return paths;
	}

	/**
	 * The immutable copy serves as the types component of Step, so the set's equality decides
	 * whether two steps match.
	 */
	private static Set<Value> types(Model model, Resource node) {
		Set<Value> types = new HashSet<>();
		for (Statement statement : model.filter(node, null, null)) {
			if (TYPE_PREDICATES.contains(statement.getPredicate())) {
				types.add(statement.getObject());
			}
		}
		return Set.copyOf(types);
	}

	private static RepositoryConfigException invalidMarker() {
		return new RepositoryConfigException("A redacted credential has no matching persisted configuration setting.");
	}

	private static IRI iri(String value) {
		return SimpleValueFactory.getInstance().createIRI(value);
	}
}
