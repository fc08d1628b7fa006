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
 * Shared machinery for the GeoSPARQL extension functions: JTS geometry parsing, CRS handling and (re)projection,
 * the spherical measurement model behind {@code sphericalLength}/{@code sphericalArea}, and unit classification.
 */
@InternalUseOnly
public final class GeoSupport {

	private GeoSupport() {
	}

	/** OGC/CRS84 — the GeoSPARQL default; longitude precedes latitude. */
	public static final String CRS84 = "http://www.opengis.net/def/crs/OGC/1.3/CRS84";

	/** EPSG codes are namespaced IRIs: {@code http://www.opengis.net/def/crs/EPSG/0/<code>}. */
	public static final String EPSG_PREFIX = "http://www.opengis.net/def/crs/EPSG/0/";

	/** WGS84 geographic CRS — latitude/longitude. */
	public static final String EPSG_4326 = EPSG_PREFIX + "4326";
	/** Web Mercator projected CRS — easting/northing in metres. */
	public static final String EPSG_3857 = EPSG_PREFIX + "3857";

	/**
	 * Mean Earth radius (metres) of the spherical (IUGG mean-radius) model used by
	 * {@code geof:sphericalLength}/{@code geof:sphericalArea}.
	 */
	public static final double EARTH_RADIUS_M = 6_371_008.8;
	/**
	 * WGS84 equatorial radius (metres), used by the WGS84↔Web-Mercator projection in {@link #transform}.
	 */
	public static final double EARTH_RADIUS_WGS84 = 6_378_137.0;

	/**
	 * A parsed geometry together with its declared CRS IRI. With no {@code <crs-iri>} prefix, CRS84 is implied.
	 */
	public record Geo(Geometry geometry, String crs) {

		public boolean isGeographic() {
			// Only CRS84 and EPSG:4326 count as geographic; any other IRI, including EPSG:3857,
			// does not.
			return CRS84.equals(crs) || EPSG_4326.equals(crs);
		}

		/** Longitude of a coordinate, honouring CRS axis order (CRS84 is x=lon; EPSG:4326 is x=lat). */
		double lon(Coordinate c) {
			// Any CRS other than EPSG:4326 reads x as longitude.
			return EPSG_4326.equals(crs) ? c.y : c.x;
		}

		/** Latitude of a coordinate, honouring CRS axis order (CRS84 is y=lat; EPSG:4326 is x=lat). */
		double lat(Coordinate c) {
			return EPSG_4326.equals(crs) ? c.x : c.y;
		}
	}

	/**
	 * Floating precision and SRID 0; the CRS travels in Geo, never in the geometry.
	 */
	private static final GeometryFactory FACTORY = new GeometryFactory(new PrecisionModel(), 0);

	public static GeometryFactory factory() {
		return FACTORY;
	}

	// JTS WKTReader is not thread-safe; reuse one per thread.
	private static final ThreadLocal<WKTReader> READER = ThreadLocal.withInitial(() -> new WKTReader(FACTORY));

	public static Geo parse(Function fn, Value arg) {
		if (!(arg instanceof Literal) || ((Literal) arg).getCoreDatatype() != CoreDatatype.GEO.WKT_LITERAL) {
			throw new ValueExprEvaluationException(
					"Invalid argument for " + fn.getURI() + ": expected a geo:wktLiteral but got " + arg);
		}
		// An optional "<iri>" before the WKT sets the CRS; without it CRS84 applies.
		String wkt = ((Literal) arg).getLabel().trim();
		String crs = CRS84;
		if (wkt.startsWith("<")) {
			int end = wkt.indexOf('>');
			// A '<' with no closing '>' is rejected instead of being passed to the WKT reader.
			if (end < 0) {
				throw new ValueExprEvaluationException("Invalid WKT literal for " + fn.getURI() + ": " + arg);
			}
			crs = wkt.substring(1, end).trim();
			wkt = wkt.substring(end + 1).trim();
		}
		try {
			// Each thread uses its own reader, so concurrent queries never share parser state.
			return new Geo(READER.get().read(wkt), crs);
		} catch (ParseException | IllegalArgumentException e) {
			throw new ValueExprEvaluationException("Invalid WKT literal for " + fn.getURI() + ": " + arg, e);
		}
	}

	public static Literal toLiteral(ValueFactory vf, Geometry geometry, String crs) {
		String wkt = new WKTWriter().write(geometry);
		// CRS84 is written without a prefix, so the literal parses back with the same CRS.
		if (!CRS84.equals(crs)) {
			wkt = "<" + crs + "> " + wkt;
		}
		return vf.createLiteral(wkt, CoreDatatype.GEO.WKT_LITERAL);
	}

	// ---------------------------------------------------------------------
	// CRS
	// ---------------------------------------------------------------------

	/**
	 * Validates a CRS argument: accepts a full IRI, a bare EPSG code, {@code EPSG:<code>} or {@code CRS84}, normalised
	 * to a CRS IRI.
	 */
	public static String crs(Function fn, Value arg) {
		if (arg instanceof IRI) {
			return ((IRI) arg).stringValue();
		}
		if (arg instanceof Literal) {
			CoreDatatype datatype = ((Literal) arg).getCoreDatatype();
			// An integer literal is read as an EPSG code, e.g. 3857 gives EPSG_PREFIX + "3857".
			if (datatype.isXSDDatatype() && ((CoreDatatype.XSD) datatype).isIntegerDatatype()) {
				try {
					return EPSG_PREFIX + ((Literal) arg).integerValue();
				} catch (NumberFormatException e) {
					throw new ValueExprEvaluationException("Invalid CRS argument for " + fn.getURI() + ": " + arg, e);
				}
			}
			String label = ((Literal) arg).getLabel().trim();
			if (label.regionMatches(true, 0, "EPSG:", 0, 5)) {
				try {
					// BigInteger drops leading zeros, so "EPSG:04326" becomes the same IRI as
					// EPSG_4326, and the exact string comparisons in transform still match.
					return EPSG_PREFIX + new BigInteger(label.substring(5).trim());
				} catch (NumberFormatException e) {
					throw new ValueExprEvaluationException("Invalid CRS argument for " + fn.getURI() + ": " + arg, e);
				}
			}
			if (label.equalsIgnoreCase("CRS84") || label.equalsIgnoreCase("OGC:CRS84")) {
				return CRS84;
			}
			// Any other label starting with "http" is taken as a CRS IRI unchanged.
			if (label.startsWith("http")) {
				return label;
			}
		}
		throw new ValueExprEvaluationException("Invalid CRS argument for " + fn.getURI() + ": " + arg);
	}

	/** Reprojects between CRS84 (lon-lat), EPSG:4326 (lat-lon) and EPSG:3857 (planar metres). */
	public static Geometry transform(Function fn, Geo source, String target) {
		// Identical CRS returns the source geometry itself, not a copy; callers must not mutate
		// the result.
		if (source.crs().equals(target)) {
			return source.geometry();
		}
		boolean supported = source.isGeographic() || EPSG_3857.equals(source.crs());
		boolean targetOk = CRS84.equals(target) || EPSG_4326.equals(target) || EPSG_3857.equals(target);
		if (!supported || !targetOk) {
			throw new ValueExprEvaluationException(fn.getURI()
					+ " only supports transformations between CRS84, EPSG:4326 and EPSG:3857; got "
					+ source.crs() + " -> " + target);
		}
		// apply rewrites coordinates in place, so it works on a copy and the parsed geometry is
		// left unchanged.
		Geometry g = source.geometry().copy();
		String from = source.crs();
		g.apply((Coordinate c) -> {
			// First normalise the input to geographic (lon=x, lat=y, degrees).
			double lon;
			double lat;
			if (EPSG_3857.equals(from)) {
				lon = Math.toDegrees(c.x / EARTH_RADIUS_WGS84);
				// Inverse Web Mercator: y = 0 gives latitude 0, and x = 20037508.34 (R·π) gives
				// longitude 180.
				lat = Math.toDegrees(2 * Math.atan(Math.exp(c.y / EARTH_RADIUS_WGS84)) - Math.PI / 2);
			} else if (EPSG_4326.equals(from)) {
				lat = c.x;
				lon = c.y;
			} else {
				lon = c.x;
				lat = c.y;
			}
			// Then emit the target convention.
			if (EPSG_3857.equals(target)) {
				// Mercator y grows without bound as latitude nears ±90, so the poles themselves
				// cannot be projected.
				if (Math.abs(lat) >= 90) {
					throw new ValueExprEvaluationException("Latitude " + lat + " cannot be projected to EPSG:3857");
				}
				c.x = EARTH_RADIUS_WGS84 * Math.toRadians(lon);
				c.y = EARTH_RADIUS_WGS84 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
			} else if (EPSG_4326.equals(target)) {
				c.x = lat;
				c.y = lon;
			} else {
				c.x = lon;
				c.y = lat;
			}
		});
		// The coordinates were changed directly, so JTS must drop cached data such as the
		// envelope.
		g.geometryChanged();
		return g;
	}

	// ---------------------------------------------------------------------
	// Spherical measurement (shared by geof:sphericalLength / geof:sphericalArea)
	// ---------------------------------------------------------------------

	/**
	 * The great-circle length of a geometry's boundary/linework over a sphere of radius
	 * {@link #EARTH_RADIUS_M}: the sum of spherical (haversine) lengths of every linestring, polygon ring and
	 * multi-part component. A {@code Point} has no linework and returns {@code 0.0}.
	 *
	 * @return the length in metres
	 */
	public static double sphericalLength(Geo g) {
		return sphericalLength(g, g.geometry());
	}

	private static double sphericalLength(Geo g, Geometry geom) {
		double len = 0.0;
		if (geom instanceof Polygon) {
			Polygon p = (Polygon) geom;
			// Every ring is measured, so holes add to the length; a Point falls through every
			// branch and gives 0.0.
			len += ringLength(g, p.getExteriorRing().getCoordinates());
			for (int i = 0; i < p.getNumInteriorRing(); i++) {
				len += ringLength(g, p.getInteriorRingN(i).getCoordinates());
			}
		} else if (geom instanceof LineString) {
			len += ringLength(g, ((LineString) geom).getCoordinates());
		} else if (geom instanceof GeometryCollection) {
			GeometryCollection gc = (GeometryCollection) geom;
			for (int i = 0; i < gc.getNumGeometries(); i++) {
				len += sphericalLength(g, gc.getGeometryN(i));
			}
		}
		return len;
	}

	private static double ringLength(Geo g, Coordinate[] coords) {
		double len = 0.0;
		// Sums consecutive segments; a closed ring repeats its first point, so the closing edge is
		// included.
		for (int i = 1; i < coords.length; i++) {
			len += haversine(g.lat(coords[i - 1]), g.lon(coords[i - 1]), g.lat(coords[i]), g.lon(coords[i]));
		}
		return len;
	}

	/**
	 * The shortest-path (great-circle) distance in metres between two points over a sphere of radius
	 * {@link #EARTH_RADIUS_M}.
	 */
	public static double haversine(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
						* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Rounding can push sqrt(a) just above 1, which would make asin return NaN. One degree of
		// longitude on the equator gives about 111195 m.
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/**
	 * Approximate spherical area (square metres) of a (multi)polygon over a sphere of radius {@link #EARTH_RADIUS_M},
	 * using Chamberlain &amp; Duquette's formula. Ring orientation is immaterial — the result is the magnitude of the
	 * enclosed area. Returns {@code 0.0} for any non-polygonal geometry.
	 *
	 * @return the area in square metres
	 */
	public static double sphericalArea(Geo g) {
		return sphericalArea(g, g.geometry());
	}

	private static double sphericalArea(Geo g, Geometry geom) {
		double area = 0.0;
		if (geom instanceof Polygon) {
			Polygon p = (Polygon) geom;
			// ringArea's sign depends on ring orientation; the absolute value makes shells count
			// positive and holes negative whatever the winding.
			area += Math.abs(ringArea(g, p.getExteriorRing().getCoordinates()));
			for (int i = 0; i < p.getNumInteriorRing(); i++) {
				area -= Math.abs(ringArea(g, p.getInteriorRingN(i).getCoordinates()));
			}
		} else if (geom instanceof GeometryCollection) {
			GeometryCollection gc = (GeometryCollection) geom;
			for (int i = 0; i < gc.getNumGeometries(); i++) {
				area += sphericalArea(g, gc.getGeometryN(i));
			}
		}
		// Holes are subtracted; clamp so the reported area is never negative.
		return Math.max(0.0, area);
	}

	private static double ringArea(Geo g, Coordinate[] ring) {
		int n = ring.length;
		// Fewer than three points enclose no area.
		if (n < 3) {
			return 0.0;
		}
		double sum = 0.0;
		for (int i = 0; i < n; i++) {
			Coordinate p1 = ring[i];
			// With the closing point repeated, the two wrap-around terms at the first vertex add
			// up to its single term (next lon minus previous lon), so the duplicate changes
			// nothing.
			Coordinate p2 = ring[(i + 1) % n];
			Coordinate p3 = ring[(i + 2) % n];
			sum += (Math.toRadians(g.lon(p3)) - Math.toRadians(g.lon(p1))) * Math.sin(Math.toRadians(g.lat(p2)));
		}
		// Positive or negative depending on winding; callers take the absolute value.
		return sum * EARTH_RADIUS_M * EARTH_RADIUS_M / 2.0;
	}

	// ---------------------------------------------------------------------
	// Units
	// ---------------------------------------------------------------------

	/**
	 * {@code true} for {@code uom:metre}, {@code false} for {@code uom:degree} or {@code uom:unity}; rejects any other
	 * unit.
	 */
	public static boolean metres(Function fn, Value unit) {
		if (unit instanceof IRI) {
			if (GEOF.UOM_METRE.equals(unit)) {
				return true;
			}
			// uom:unity is treated like uom:degree, since neither means metres.
			if (GEOF.UOM_DEGREE.equals(unit) || GEOF.UOM_UNITY.equals(unit)) {
				return false;
			}
		}
		// Literals and any other unit IRI are rejected.
		throw new ValueExprEvaluationException("Unsupported unit for " + fn.getURI() + ": " + unit
				+ " (expected uom:metre or uom:degree)");
	}

}
