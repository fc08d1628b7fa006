package org.eclipse.rdf4j.rio;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Function;

/**
 * The services of one kind found through {@link ServiceLoader}, one per RDF format.
 */
abstract class FormatRegistry<S> {

	private final Map<RDFFormat, S> services = new LinkedHashMap<>();

	FormatRegistry(Class<S> type, Function<S, RDFFormat> format) {
		for (S service : ServiceLoader.load(type, type.getClassLoader())) {
			services.putIfAbsent(format.apply(service), service);
		}
	}

	public Optional<S> get(RDFFormat format) {
		return Optional.ofNullable(services.get(format));
	}

	public Set<RDFFormat> getKeys() {
		return Collections.unmodifiableSet(services.keySet());
	}

	/**
	 * The format with this MIME type; parameters such as a charset are ignored.
	 */
	public Optional<RDFFormat> getFileFormatForMIMEType(String mimeType) {
		if (mimeType == null) {
			return Optional.empty();
		}
		int parameters = mimeType.indexOf(';');
		String type = (parameters < 0 ? mimeType : mimeType.substring(0, parameters)).trim();
		return services.keySet()
				.stream()
				.filter(format -> format.getMIMETypes().stream().anyMatch(type::equalsIgnoreCase))
				.findFirst();
	}

	/**
	 * The format whose file extension ends the name, ignoring case.
	 */
	public Optional<RDFFormat> getFileFormatForFileName(String fileName) {
		String name = fileName.toLowerCase(Locale.ROOT);
		return services.keySet()
				.stream()
				.filter(format -> format.getFileExtensions()
						.stream()
						.anyMatch(extension -> name.endsWith("." + extension.toLowerCase(Locale.ROOT))))
				.findFirst();
	}
}
