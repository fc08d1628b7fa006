/*
 * Reads one geo:wktLiteral, reprojects it to CRS84 unless it is already in CRS84, and writes the
 * geometry as GeoJSON text into a single StringBuilder. `write` picks the GeoJSON type, opens the
 * object and hands off the nested arrays to `rings`, `coordinates` and `coordinate`. Collections
 * recurse back into `write`. Every branch relies on the one closing brace that `write` appends at
 * its end.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.geosparql.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.GEOX;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * {@code asGeoJSON(geometry)}: the geometry serialised as GeoJSON, returned as an {@code rdf:JSON} literal. The
 * geometry is always emitted in {@code CRS84} (lon/lat), transforming it first when needed.
 * <p>
 * The JSON text is built directly with a {@link StringBuilder}.
 * </p>
 */
public class AsGeoJson extends GeoExtensionFunction {

	@Override
	public String getURI() {
		return GEOX.asGeoJSON.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		arity(args, 1);
		GeoSupport.Geo geo = GeoSupport.parse(this, args[0]);
		// `transform` accepts only CRS84, EPSG:4326 and EPSG:3857 and throws for any other CRS; an
		// EPSG:4326 input only has its axes swapped, so the output is always in lon/lat order.
		Geometry wgs84 = GeoSupport.CRS84.equals(geo.crs()) ? geo.geometry()
				: GeoSupport.transform(this, geo, GeoSupport.CRS84);
		StringBuilder sb = new StringBuilder(128);
		write(wgs84, sb);
		return valueFactory.createLiteral(sb.toString(), CoreDatatype.RDF.JSON);
	}

	// GeometryCollection -> "geometries", everything else -> "coordinates".
	static void write(Geometry geometry, StringBuilder sb) {
		// The Multi* checks must stay ahead of GeometryCollection, because in JTS MultiPoint,
		// MultiLineString and MultiPolygon are subclasses of GeometryCollection and would
		// otherwise be written as "geometries".
		if (geometry instanceof Point point) {
			sb.append("{\"type\":\"Point\",\"coordinates\":");
			// An empty point has no coordinate to read, so it is written as an empty array.
			if (point.isEmpty()) {
				sb.append("[]");
			} else {
				coordinate(point.getCoordinate(), sb);
			}
		} else if (geometry instanceof LineString line) {
			sb.append("{\"type\":\"LineString\",\"coordinates\":");
			coordinates(line.getCoordinates(), sb);
		} else if (geometry instanceof Polygon polygon) {
			sb.append("{\"type\":\"Polygon\",\"coordinates\":");
			rings(polygon, sb);
		} else if (geometry instanceof MultiPoint multi) {
			sb.append("{\"type\":\"MultiPoint\",\"coordinates\":");
			coordinates(multi.getCoordinates(), sb);
		} else if (geometry instanceof MultiLineString multi) {
			sb.append("{\"type\":\"MultiLineString\",\"coordinates\":[");
			for (int i = 0; i < multi.getNumGeometries(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				coordinates(multi.getGeometryN(i).getCoordinates(), sb);
			}
			sb.append(']');
		} else if (geometry instanceof MultiPolygon multi) {
			sb.append("{\"type\":\"MultiPolygon\",\"coordinates\":[");
			for (int i = 0; i < multi.getNumGeometries(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				rings((Polygon) multi.getGeometryN(i), sb);
			}
			sb.append(']');
		} else if (geometry instanceof GeometryCollection collection) {
			sb.append("{\"type\":\"GeometryCollection\",\"geometries\":[");
			for (int i = 0; i < collection.getNumGeometries(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(collection.getGeometryN(i), sb);
			}
			sb.append(']');
		} else {
			throw new ValueExprEvaluationException("Unsupported geometry type " + geometry.getGeometryType());
		}
		// This one brace closes the object for every branch above; the unsupported case throws
		// before reaching it.
		sb.append('}');
	}

	private static void rings(Polygon polygon, StringBuilder sb) {
		sb.append('[');
		// An empty polygon gives "[]"; otherwise the exterior ring comes first, then each hole, as
		// GeoJSON expects.
		if (!polygon.isEmpty()) {
			coordinates(polygon.getExteriorRing().getCoordinates(), sb);
			for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
				sb.append(',');
				coordinates(polygon.getInteriorRingN(i).getCoordinates(), sb);
			}
		}
		sb.append(']');
	}

	private static void coordinates(Coordinate[] coordinates, StringBuilder sb) {
		sb.append('[');
		for (int i = 0; i < coordinates.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			coordinate(coordinates[i], sb);
		}
		sb.append(']');
	}

	// A coordinate is a number pair; include the altitude only when the geometry has one.
	private static void coordinate(Coordinate c, StringBuilder sb) {
		sb.append('[');
		number(c.x, sb);
		sb.append(',');
		number(c.y, sb);
		// JTS stores NaN as Z for 2D coordinates, so a 2D point gives [x,y] and a 3D one gives
		// [x,y,z].
		if (!Double.isNaN(c.getZ())) {
			sb.append(',');
			number(c.getZ(), sb);
		}
		sb.append(']');
	}

	private static void number(double d, StringBuilder sb) {
		// Whole values print without a fraction, so 3.0 becomes "3" while 2.5 stays "2.5"; the
		// 1.0E15 bound keeps the long cast to magnitudes a double holds exactly.
		if (d == Math.rint(d) && Math.abs(d) < 1.0E15) {
			sb.append((long) d);
		} else {
			sb.append(d);
		}
	}
}
