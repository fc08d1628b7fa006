package org.eclipse.rdf4j.benchmark.common.plan;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Captures static feature flags and selected runtime metadata that can influence query planning outcomes
 * (for example system properties). Flags can be gathered via system properties or arbitrary suppliers.
 */
@Experimental
public final class FeatureFlagCollector {

	static final String NULL_VALUE = "<null>";
	static final String ERROR_PREFIX = "<error:";

	/**
	 * Insertion order keeps the snapshot in registration order. Re-adding an existing flag name
	 * replaces its probe but keeps its original position.
	 */
	private final LinkedHashMap<String, Supplier<String>> probes = new LinkedHashMap<>();

	/**
	 * Record a system property using the property key as the flag name.
	 */
	public FeatureFlagCollector addSystemProperty(String propertyKey) {
		return addSystemProperty(propertyKey, propertyKey);
	}

	/**
	 * Record a system property using a custom flag name.
	 */
	public FeatureFlagCollector addSystemProperty(String flagName, String propertyKey) {
		Objects.requireNonNull(propertyKey, "propertyKey");
		// The property is read at each snapshot, not now, so later changes to it are reflected.
		return addValue(flagName, () -> System.getProperty(propertyKey));
	}

	/**
	 * Capture all system properties whose key starts with the supplied prefix.
	 */
	public FeatureFlagCollector addSystemPropertiesWithPrefix(String propertyPrefix) {
		Objects.requireNonNull(propertyPrefix, "propertyPrefix");
		// The key set is fixed at this call, so matching properties set later are not captured.
		// The TreeSet registers them in sorted order.
		Set<String> keys = System.getProperties().stringPropertyNames()
				.stream()
				.filter(name -> name.startsWith(propertyPrefix))
				.collect(Collectors.toCollection(TreeSet::new));
		keys.forEach(this::addSystemProperty);
		return this;
	}

	/**
	 * Capture a set of system properties listed as a comma-separated list in the supplied property.
	 */
	public FeatureFlagCollector addSystemPropertiesFromCsvProperty(String csvPropertyName) {
		Objects.requireNonNull(csvPropertyName, "csvPropertyName");
		// A missing or blank property registers nothing. Example: " a, ,b " registers flags "a"
		// and "b".
		String csv = System.getProperty(csvPropertyName, "");
		if (csv.isBlank()) {
			return this;
		}
		Arrays.stream(csv.split(","))
				.map(String::trim)
				.filter(value -> !value.isEmpty())
				.forEach(this::addSystemProperty);
		return this;
	}

	/**
	 * Record an arbitrary object state. The object is converted to a string when the flags are snapshot.
	 */
	public FeatureFlagCollector addValue(String flagName, Object value) {
		// The reference is captured now but converted at each snapshot, so changes inside a
		// mutable object show up.
		return addValue(flagName, () -> value);
	}

	/**
	 * Record an arbitrary value supplier. The supplier is invoked every time the captured flags are snapshot.
	 */
	public FeatureFlagCollector addValue(String flagName, Supplier<?> valueSupplier) {
		Objects.requireNonNull(flagName, "flagName");
		Objects.requireNonNull(valueSupplier, "valueSupplier");
		// Every supplier passes through stringify, so null and arrays render the same way for all
		// probe kinds.
		probes.put(flagName, () -> stringify(valueSupplier.get()));
		return this;
	}

	/**
	 * Record a readable field from the supplied target instance using reflection.
	 */
	public FeatureFlagCollector addReflectiveField(String flagName, Object target, String fieldName) {
		Objects.requireNonNull(target, "target");
		Objects.requireNonNull(fieldName, "fieldName");
		return addValue(flagName, () -> {
			// The field is looked up at each snapshot. A missing field comes out as an error value
			// in the snapshot rather than as an exception from this method.
			Field field = findField(target.getClass(), fieldName);
			if (field == null) {
				throw new IllegalArgumentException("No field '" + fieldName + "' in " + target.getClass().getName());
			}
			try {
				// Module access failures here are runtime exceptions, not
				// ReflectiveOperationException. They escape this block but are still caught by
				// readSafely.
				field.setAccessible(true);
				return field.get(target);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Failed to read field '" + fieldName + "'", e);
			}
		});
	}

	/**
	 * Record the value returned by a no-arg method on the supplied target instance.
	 */
	public FeatureFlagCollector addReflectiveGetter(String flagName, Object target, String methodName) {
		Objects.requireNonNull(target, "target");
		Objects.requireNonNull(methodName, "methodName");
		return addValue(flagName, () -> {
			// Returns the first zero-arg method with this name, searching the subclass before its
			// superclasses. Interfaces are not searched.
			Method method = findZeroArgMethod(target.getClass(), methodName);
			if (method == null) {
				throw new IllegalArgumentException("No zero-arg method '" + methodName + "' in "
						+ target.getClass().getName());
			}
			try {
				method.setAccessible(true);
				return method.invoke(target);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Failed to invoke method '" + methodName + "'", e);
			}
		});
	}

	/**
	 * Snapshot the configured flag probes and return their current values.
	 */
	public Map<String, String> snapshot() {
		LinkedHashMap<String, String> snapshot = new LinkedHashMap<>();
		// Every probe is evaluated again on each call. One failing probe does not stop the others.
		probes.forEach((key, probe) -> snapshot.put(key, readSafely(probe)));
		return Collections.unmodifiableMap(snapshot);
	}

	private static String readSafely(Supplier<String> probe) {
		try {
			return probe.get();
		} catch (Exception e) {
			// Example: IllegalStateException("bad") becomes "<error:IllegalStateException: bad>".
			// Errors are not caught and still propagate.
			return ERROR_PREFIX + e.getClass().getSimpleName() + ": " + e.getMessage() + ">";
		}
	}

	/**
	 * Null becomes "<null>". Arrays, including primitive and nested ones, are rendered element by
	 * element.
	 */
	private static String stringify(Object value) {
		if (value == null) {
			return NULL_VALUE;
		}
		Class<?> valueClass = value.getClass();
		if (valueClass.isArray()) {
			return arrayToString(value);
		}
		return String.valueOf(value);
	}

	/**
	 * Example: int[]{1, 2} gives "[1, 2]", and new String[]{null} gives "[<null>]".
	 */
	private static String arrayToString(Object array) {
		int length = Array.getLength(array);
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(stringify(Array.get(array, i)));
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Searches superclasses, so a subclass field shadows one of the same name further up.
	 * Interfaces are not searched.
	 */
	private static Field findField(Class<?> type, String fieldName) {
		Class<?> current = type;
		while (current != null) {
			try {
				return current.getDeclaredField(fieldName);
			} catch (NoSuchFieldException ignored) {
				// continue climbing the hierarchy
			}
			current = current.getSuperclass();
		}
		return null;
	}

	private static Method findZeroArgMethod(Class<?> type, String methodName) {
		Class<?> current = type;
		while (current != null) {
			Method[] methods = current.getDeclaredMethods();
			for (Method method : methods) {
				if (method.getName().equals(methodName) && method.getParameterCount() == 0) {
					return method;
				}
			}
			current = current.getSuperclass();
		}
		return null;
	}
}
