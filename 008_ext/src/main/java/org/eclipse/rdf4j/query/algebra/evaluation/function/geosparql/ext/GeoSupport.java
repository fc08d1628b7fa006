package org.eclipse.rdf4j.query.algebra.evaluation.function.geosparql.ext;

import java.math.BigInteger;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.GEOF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

/**
 * Shared parsing / conversion / geodesic-maths helpers for the GeoSPARQL extension functions: reading and writing
 * {@code geo:wktLiteral} values (including a leading {@code <crs-iri>} token) and spherical Earth-surface measures
 * (great-circle distance/length via the haversine formula, spherical polygon area).
 */
@InternalUseOnly
public final class GeoSupport {

	private GeoSupport() {
		// Utility class.
	}

	/** The default (OGC 1.3, lon/lat) CRS. */
	public static final String CRS84 = "http://www.opengis.net/def/crs/OGC/1.3/CRS84";
	/** EPSG authority prefix for integer EPSG codes. */
	public static final String EPSG_PREFIX = "http://www.opengis.net/def/crs/EPSG/0/";
	/** WGS 84 (EPSG:4326): latitude, longitude order. */
	public static final String EPSG_4326 = EPSG_PREFIX + "4326";
	/** WGS 84 / Pseudo-Mercator (EPSG:3857): projected metres, spherical scaling. */
	public static final String EPSG_3857 = EPSG_PREFIX + "3857";

	/** WGS 84 semi-major axis used for Pseudo-Mercator (spherical) projection, metres. */
	public static final double EARTH_RADIUS_WGS84 = 6378137.0;

	/** Mean Earth radius in metres, for great-circle (spherical) measures. */
	public static final double EARTH_RADIUS_M = 6371008.8;

	/**
	 * SRID 0 with floating precision: the CRS travels in Geo, never in the geometry's SRID.
	 */
	private static final GeometryFactory FACTORY = new GeometryFactory(new PrecisionModel(), 0);

	// WKTReader carries mutable parser state, so it is not shared across threads.
	private static final ThreadLocal<WKTReader> READER = ThreadLocal.withInitial(() -> new WKTReader(FACTORY));

	/** A parsed geometry together with the CRS IRI it is expressed in. */
	public record Geo(Geometry geometry, String crs) {

		/**
		 * Whether this geometry is in a geographic (longitude/latitude, degrees) CRS, so spherical great-circle maths
		 * applies and geodesic measures are meaningful.
		 */
		public boolean isGeographic() {
			// Only these two IRIs count as geographic. EPSG:3857 and any other CRS use planar
			// maths.
			return CRS84.equals(crs) || EPSG_4326.equals(crs);
		}

		/** The longitude of a coordinate, resolved against the declared axis order. */
		double lon(Coordinate c) {
			// EPSG:4326 keeps latitude in x and longitude in y, so "POINT(52 13)" there means lon
			// 13, lat 52. Every other CRS is read as x = lon.
			return EPSG_4326.equals(crs) ? c.y : c.x;
		}

		/** The latitude of a coordinate, resolved against the declared axis order. */
		double lat(Coordinate c) {
			return EPSG_4326.equals(crs) ? c.x : c.y;
		}
	}

	public static GeometryFactory factory() {
		return FACTORY;
	}

	/**
	 * Parse a {@code geo:wktLiteral} value: {@code POINT(1 2)} or {@code <CRS-IRI> POINT(...)}.
	 *
	 * @param function the calling function (for error messages)
	 */
	public static Geo parse(Function function, Value arg) {
		// Only a typed geo:wktLiteral is accepted; a plain string is rejected.
		if (arg instanceof Literal literal && literal.getCoreDatatype() == CoreDatatype.GEO.WKT_LITERAL) {
			String wkt = literal.getLabel().trim();
			// Without a leading <iri> token, the geometry is taken as CRS84.
			String crs = CRS84;
			if (wkt.startsWith("<")) {
				int end = wkt.indexOf('>');
				// A '<' with no closing '>' is an error rather than being handed to the WKT
				// reader.
				if (end < 0) {
					throw new ValueExprEvaluationException(
							"Invalid WKT literal for " + function.getURI() + ": " + arg);
				}
				// The IRI is kept verbatim apart from trimming, so two spellings of one CRS
				// compare unequal later.
				crs = wkt.substring(1, end).trim();
				wkt = wkt.substring(end + 1).trim();
			}
			try {
				return new Geo(READER.get().read(wkt), crs);
			} catch (ParseException | IllegalArgumentException e) {
				throw new ValueExprEvaluationException("Invalid WKT literal for " + function.getURI() + ": " + arg, e);
			}
		}
		throw new ValueExprEvaluationException(
				"Invalid argument for " + function.getURI() + ": expected a geo:wktLiteral but got " + arg);
	}

	/** Render a geometry (in {@code crs}) as a {@code geo:wktLiteral}, prefixing the CRS token when not CRS84. */
	public static Literal toLiteral(ValueFactory vf, Geometry geometry, String crs) {
		String wkt = new WKTWriter().write(geometry);
		// CRS84 is left implicit so that parse reads the output back with the same CRS.
		if (!CRS84.equals(crs)) {
			wkt = "<" + crs + "> " + wkt;
		}
		return vf.createLiteral(wkt, CoreDatatype.GEO.WKT_LITERAL);
	}

	/**
	 * Resolve a CRS argument to a normalised CRS IRI: an IRI as-is, an {@code xsd:integer} EPSG code, an
	 * {@code EPSG:<code>} string, {@code CRS84} / {@code OGC:CRS84}, or an {@code http...} IRI string.
	 *
	 * @param function the calling function (for error messages)
	 */
	public static String crs(Function function, Value arg) {
		if (arg instanceof IRI iri) {
			return iri.stringValue();
		}
		if (arg instanceof Literal literal) {
			CoreDatatype dt = literal.getCoreDatatype();

			// an integer literal is taken as an EPSG code
			if (dt.isXSDDatatype() && ((CoreDatatype.XSD) dt).isIntegerDatatype()) {
				try {
					return EPSG_PREFIX + literal.integerValue();
				} catch (NumberFormatException e) {
					throw new ValueExprEvaluationException(
							"Invalid CRS argument for " + function.getURI() + ": " + arg, e);
				}
			}

			String label = literal.getLabel().trim();
			// Matched case-insensitively, so "epsg:3857" is accepted. BigInteger turns "EPSG:
			// 0042" into code 42 and rejects non-digits.
			if (label.regionMatches(true, 0, "EPSG:", 0, 5)) {
				try {
					return EPSG_PREFIX + new BigInteger(label.substring(5).trim());
				} catch (NumberFormatException e) {
					throw new ValueExprEvaluationException(
							"Invalid CRS argument for " + function.getURI() + ": " + arg, e);
				}
			}
			if (label.equalsIgnoreCase("CRS84") || label.equalsIgnoreCase("OGC:CRS84")) {
				return CRS84;
			}

			// maybe already an IRI string
			if (label.startsWith("http")) {
				return label;
			}
		}

		// Any other value, including a blank node or an unmatched string, is rejected.
		throw new ValueExprEvaluationException("Invalid CRS argument for " + function.getURI() + ": " + arg);

	}

	/**
	 * Reproject a geometry from its declared CRS to {@code targetCrs}. Supported (EPSG:4326 WGS 84, EPSG:3857
	 * Pseudo-Mercator and CRS84): EPSG:4326 &lt;-&gt; CRS84 swap the axis order only, and geographic &lt;-&gt;
	 * {@value #EPSG_3857} apply the spherical Pseudo-Mercator projection. Returns the geometry unchanged when the CRS
	 * already matches.
	 */
	public static Geometry transform(Function function, Geo source, String targetCrs) {
		// Plain string equality: EPSG:4326 and CRS84 differ and go through the axis swap below.
		if (source.crs().equals(targetCrs)) {
			return source.geometry();
		}

		boolean sourceSupported = source.isGeographic() || EPSG_3857.equals(source.crs());
		boolean targetSupported = CRS84.equals(targetCrs) || EPSG_4326.equals(targetCrs) || EPSG_3857.equals(targetCrs);
		if (sourceSupported && targetSupported) {
			// The copy is modified in place by apply, leaving the parsed geometry unchanged.
			Geometry copy = source.geometry().copy();
			String sourceCrs = source.crs();
			// Every coordinate goes source -> (lon, lat) -> target, so each supported pair needs
			// one inverse and one forward step. Z is left as it is.
			copy.apply((Coordinate c) -> {
				// normalise away axis order to (lon, lat)
				double lon, lat;
				if (EPSG_3857.equals(sourceCrs)) { // metres -> lon/lat (spherical inverse)
					lon = Math.toDegrees(c.x / EARTH_RADIUS_WGS84);
					lat = Math.toDegrees(2.0 * Math.atan(Math.exp(c.y / EARTH_RADIUS_WGS84)) - Math.PI / 2.0);
				} else if (EPSG_4326.equals(sourceCrs)) { // axis order lat, lon
					lon = c.y;
					lat = c.x;
				} else { // CRS84: lon, lat
					lon = c.x;
					lat = c.y;
				}
				// emit in the target axis order
				if (EPSG_3857.equals(targetCrs)) {
					// Mercator y grows without bound towards the poles, so |lat| >= 90 is
					// rejected.
					if (Math.abs(lat) >= 90.0) {
						throw new ValueExprEvaluationException(
								"Latitude " + lat + " cannot be projected to EPSG:3857");
					}
					// For example, lon 180 gives pi * 6378137, about 20037508 m.
					c.x = Math.toRadians(lon) * EARTH_RADIUS_WGS84; // metres
					c.y = Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(lat) / 2.0)) * EARTH_RADIUS_WGS84;
				} else if (EPSG_4326.equals(targetCrs)) {
					c.x = lat;
					c.y = lon;
				} else { // CRS84: lon, lat
					c.x = lon;
					c.y = lat;
				}
			});
			// Coordinates were edited in place, so cached state such as the envelope must be
			// invalidated.
			copy.geometryChanged();
			return copy;
		}
		throw new ValueExprEvaluationException(function.getURI()
				+ " only supports transformations between CRS84, EPSG:4326 and EPSG:3857; got " + source.crs() + " -> "
				+ targetCrs);
	}

	/** Total great-circle length (metres) of a geographic geometry's linework. */
	public static double sphericalLength(Geo geo) {
		return sphericalLength(geo, geo.geometry());
	}

	/**
	 * Points add nothing. Multi-geometries are GeometryCollections and are handled by recursion,
	 * and a polygon contributes its shell plus all holes.
	 */
	private static double sphericalLength(Geo geo, Geometry geometry) {
		double total = 0.0;
		if (geometry instanceof Polygon polygon) {
			total += ringLength(geo, polygon.getExteriorRing().getCoordinates());
			for (int r = 0; r < polygon.getNumInteriorRing(); r++) {
				total += ringLength(geo, polygon.getInteriorRingN(r).getCoordinates());
			}
		} else if (geometry instanceof LineString line) {
			total += ringLength(geo, line.getCoordinates());
		} else if (geometry instanceof GeometryCollection collection) {
			for (int i = 0; i < collection.getNumGeometries(); i++) {
				total += sphericalLength(geo, collection.getGeometryN(i));
			}
		}
		return total;
	}

	private static double ringLength(Geo geo, Coordinate[] coordinates) {
		double total = 0.0;
		// Sums consecutive segments. A closed ring repeats its first point, so the closing segment
		// is included; fewer than 2 coordinates give 0.
		for (int i = 1; i < coordinates.length; i++) {
			total += haversine(geo.lat(coordinates[i - 1]), geo.lon(coordinates[i - 1]), geo.lat(coordinates[i]),
					geo.lon(coordinates[i]));
		}
		return total;
	}

	/**
	 * Great-circle (haversine) distance in metres between two lat/lon points (degrees), on the mean Earth sphere.
	 */
	public static double haversine(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
						* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// min(1.0, ...) stops rounding from pushing sqrt(a) above 1, where asin returns NaN, e.g.
		// for antipodal points. One degree of latitude gives about 111195 m.
		return 2.0 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	/**
	 * Spherical polygon area in square metres on the mean-Earth sphere; holes subtracted, clamped to non-negative.
	 */
	public static double sphericalArea(Geo geo) {
		return sphericalArea(geo, geo.geometry());
	}

	private static double sphericalArea(Geo geo, Geometry geometry) {
		double total = 0.0;
		if (geometry instanceof Polygon polygon) {
			// Absolute values make the result independent of ring winding; holes are then
			// subtracted.
			total += Math.abs(ringArea(geo, polygon.getExteriorRing().getCoordinates()));
			for (int r = 0; r < polygon.getNumInteriorRing(); r++) {
				total -= Math.abs(ringArea(geo, polygon.getInteriorRingN(r).getCoordinates()));
			}
		} else if (geometry instanceof GeometryCollection collection) {
			for (int i = 0; i < collection.getNumGeometries(); i++) {
				total += sphericalArea(geo, collection.getGeometryN(i));
			}
		}
		// Clamped per polygon, so a hole larger than its shell gives 0, not a negative area.
		return Math.max(0.0, total);
	}

	// Signed spherical area of one ring (shoelace-style sum over longitude/latitude).
	private static double ringArea(Geo geo, Coordinate[] coordinates) {
		int n = coordinates.length;
		// Fewer than 3 coordinates enclose nothing.
		if (n < 3) {
			return 0.0;
		}
		double sum = 0.0;
		// Indices wrap with % n. The repeated closing point splits the first vertex's term into
		// two parts that add up to the usual one, so closed rings need no trimming.
		for (int i = 0; i < n; i++) {
			Coordinate p0 = coordinates[i];
			Coordinate p1 = coordinates[(i + 1) % n];
			Coordinate p2 = coordinates[(i + 2) % n];
			// Each vertex contributes (lon of next - lon of previous) * sin(lat). The sign follows
			// the ring's orientation.
			sum += (Math.toRadians(geo.lon(p2)) - Math.toRadians(geo.lon(p0)))
					* Math.sin(Math.toRadians(geo.lat(p1)));
		}
		// Multiplying by R^2 / 2 turns the radian sum into square metres.
		return sum * EARTH_RADIUS_M * EARTH_RADIUS_M / 2.0;
	}

	/**
	 * Whether a unit IRI selects metre-based (great-circle) measures. Accepts {@code uom:metre} (metres) and
	 * {@code uom:degree} / {@code uom:unity} (native units); any other unit is rejected rather than silently
	 * returning metres.
	 */
	public static boolean metres(Function function, Value unit) {
		// The unit must be an IRI; a unit given as a literal string is rejected.
		if (unit instanceof IRI iri) {
			if (GEOF.UOM_METRE.equals(iri)) {
				return true;
			}
			// Both degree and unity mean the geometry's native units.
			if (GEOF.UOM_DEGREE.equals(iri) || GEOF.UOM_UNITY.equals(iri)) {
				return false;
			}
		}
		throw new ValueExprEvaluationException("Unsupported unit for " + function.getURI() + ": " + unit
				+ " (expected uom:metre or uom:degree)");
	}
}
