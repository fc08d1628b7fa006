package org.eclipse.rdf4j.common.lang;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Objects;

/**
 * A file format: a name, its MIME types and file extensions (the first of each is the default) and, for text formats,
 * a character set. Formats are equal when their names are equal, ignoring case.
 */
public class FileFormat {

	private final String name;
	private final List<String> mimeTypes;
	private final Charset charset;
	private final List<String> fileExtensions;

	public FileFormat(String name, List<String> mimeTypes, Charset charset, List<String> fileExtensions) {
		this.name = Objects.requireNonNull(name, "name");
		if (mimeTypes.isEmpty()) {
			throw new IllegalArgumentException("A file format needs a MIME type");
		}
		this.mimeTypes = List.copyOf(mimeTypes);
		this.charset = charset;
		this.fileExtensions = List.copyOf(fileExtensions);
	}

	public String getName() {
		return name;
	}

	public String getDefaultMIMEType() {
		return mimeTypes.get(0);
	}

	public List<String> getMIMETypes() {
		return mimeTypes;
	}

	public String getDefaultFileExtension() {
		return fileExtensions.isEmpty() ? null : fileExtensions.get(0);
	}

	public List<String> getFileExtensions() {
		return fileExtensions;
	}

	public boolean hasCharset() {
		return charset != null;
	}

	public Charset getCharset() {
		return charset;
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof FileFormat format && name.equalsIgnoreCase(format.name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase(java.util.Locale.ROOT).hashCode();
	}

	@Override
	public String toString() {
		return name + " (mimeTypes=" + String.join(", ", mimeTypes) + "; ext=" + String.join(", ", fileExtensions)
				+ ")";
	}
}
