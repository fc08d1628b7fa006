/*
 * Writes synthetic RDF datasets for eight themes straight to an RDFHandler, with no randomness:
 * generate checks its input, opens the stream, declares the theme's prefix, dispatches to one
 * builder per theme and closes the stream. Each builder derives the counts of its related entity
 * kinds from the size, clamped by minimums, and links entities by modular index arithmetic so
 * every reference falls inside a created range. The helpers mint IRIs under the theme's namespace
 * and report each statement as soon as it is built, so nothing is held in memory.
 */
package org.eclipse.rdf4j.benchmark.rio.util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.rio.RDFHandler;

/**
 * Generates deterministic themed datasets in the vocabularies that the themed benchmark queries use. Every theme
 * lives under {@code http://example.com/theme/<name>/}; entities are named {@code <namespace><kind>/<index>}, and
 * labels follow the queries' forms ("Author 1", "user0", "DX-200", ...). The same theme and size always give the same
 * statements in the same order.
 */
public final class ThemeDataSetGenerator {

	/**
	 * Each constant carries the prefix declared to the handler and the namespace under which all
	 * its entities, predicates and classes are minted.
	 */
	public enum Theme {
		MEDICAL_RECORDS("medical"),
		SOCIAL_MEDIA("social"),
		LIBRARY("library"),
		ENGINEERING("engineering"),
		HIGHLY_CONNECTED("connected"),
		TRAIN("train"),
		ELECTRICAL_GRID("grid"),
		PHARMA("pharma");

		private final String prefix;
		private final String namespace;

		Theme(String prefix) {
			this.prefix = prefix;
			this.namespace = "http://example.com/theme/" + prefix + "/";
		}

		public String getNamespace() {
			return namespace;
		}
	}

	private static final ValueFactory VF = SimpleValueFactory.getInstance();
	private static final LocalDate BASE_DATE = LocalDate.of(2024, 1, 1);

	private final Theme theme;
	private final RDFHandler handler;

	private ThemeDataSetGenerator(Theme theme, RDFHandler handler) {
		this.theme = theme;
		this.handler = handler;
	}

	/**
	 * Reports the dataset of the theme to the handler, between startRDF and endRDF. The size is the number of root
	 * entities (patients, users (at least 18), books, components, nodes, services, substations or drugs); the related
	 * entities scale with it.
	 */
	public static void generate(Theme theme, int size, RDFHandler handler) {
		// Input is checked before startRDF, so a rejected call reports nothing to the handler; a
		// size of at least 1 also keeps every modulo by a size-derived count away from zero.
		Objects.requireNonNull(theme, "theme");
		Objects.requireNonNull(handler, "handler");
		if (size < 1) {
			throw new IllegalArgumentException("size must be at least 1: " + size);
		}
		ThemeDataSetGenerator generator = new ThemeDataSetGenerator(theme, handler);
		handler.startRDF();
		handler.handleNamespace(theme.prefix, theme.getNamespace());
		switch (theme) {
		case MEDICAL_RECORDS -> generator.medical(size);
		case SOCIAL_MEDIA -> generator.social(size);
		case LIBRARY -> generator.library(size);
		case ENGINEERING -> generator.engineering(size);
		case HIGHLY_CONNECTED -> generator.connected(size);
		case TRAIN -> generator.train(size);
		case ELECTRICAL_GRID -> generator.grid(size);
		case PHARMA -> generator.pharma(size);
		}
		handler.endRDF();
	}

	private void medical(int patients) {
		// With 40 patients there are 10 conditions, 13 medications and 4 practitioners; the
		// minimums take over for small sizes.
		int conditions = Math.max(3, patients / 4);
		int medications = Math.max(6, patients / 3);
		int practitioners = Math.max(2, patients / 10);
		for (int i = 0; i < conditions; i++) {
			type("condition", i, "Condition");
			add(node("condition", i), "code", text("DX-" + (200 + i)));
			add(node("condition", i), "description", text("Condition " + i));
		}
		for (int i = 0; i < medications; i++) {
			type("medication", i, "Medication");
			add(node("medication", i), "code", text("MED-" + (1000 + i)));
			// Every fourth medication is dosed per day; the others cycle 10 to 50 mg, so
			// medication 1 gets 20 mg.
			add(node("medication", i), "dosage", text(i % 4 == 0 ? "2x daily" : (10 * (i % 5 + 1)) + " mg"));
		}
		for (int i = 0; i < practitioners; i++) {
			// Practitioners get a name but no type statement.
			add(node("practitioner", i), "name", text("Practitioner " + i));
		}
		for (int p = 0; p < patients; p++) {
			type("patient", p, "Patient");
			add(node("patient", p), "name", text(p % 10 == 9 ? "Test Patient " + p : "Patient " + p));
			add(node("patient", p), "hasMedication", node("medication", p % medications));
			if (p % 2 == 0) {
				add(node("patient", p), "hasMedication", node("medication", (p + 1) % medications));
			}
			for (int k = 0; k < 3; k++) {
				// Encounter numbers are unique per patient: patient 5 owns encounters 15, 16 and
				// 17.
				int e = p * 3 + k;
				type("encounter", e, "Encounter");
				add(node("patient", p), "hasEncounter", node("encounter", e));
				add(node("encounter", e), "recordedOn", date(BASE_DATE.plusMonths(e % 12)));
				add(node("encounter", e), "handledBy", node("practitioner", e % practitioners));
				// Since e % 3 equals k, the third encounter of each patient has no condition.
				if (e % 3 != 2) {
					add(node("encounter", e), "hasCondition", node("condition", e % conditions));
				}
				add(node("encounter", e), "hasObservation", node("observation", e));
				add(node("observation", e), "value", VF.createLiteral(40 + (e % 5) * 10));
				add(node("observation", e), "unit", text("mg/dL"));
			}
		}
	}

	private void social(int users) {
		// Raised to 18 so the four growing groups (3 + 4 + 5 + 6 users) always fit; a smaller size
		// still yields 18 users.
		int size = Math.max(users, 18);
		for (int u = 0; u < size; u++) {
			type("user", u, "User");
			add(node("user", u), "name", text("user" + u));
		}
		// Users form complete follow groups 0-2, 3-6, 7-11 and 12-17, then groups of five; each user also follows
		// one user of the next group.
		int start = 0;
		int groupSize = 3;
		while (start < size) {
			int end = Math.min(size, start + groupSize);
			for (int u = start; u < end; u++) {
				for (int v = start; v < end; v++) {
					if (u != v) {
						add(node("user", u), "follows", node("user", v));
					}
				}
				if (end < size) {
					// The modulus keeps the target below size and is never zero because end <
					// size; with 40 users, users 0 to 2 follow 3, 4 and 5, and users 12 to 17
					// follow 18 to 22 and then 18 again.
					add(node("user", u), "follows", node("user", end + (u - start) % Math.min(5, size - end)));
				}
			}
			start = end;
			// Group sizes grow 3, 4, 5, 6 while the start is below 18, then stay at 5; the last
			// group is cut at size.
			groupSize = start < 18 ? groupSize + 1 : 5;
		}
		for (int p = 0; p < size * 2; p++) {
			type("post", p, "Post");
			add(node("post", p), "authored", node("user", p % size));
		}
	}

	private void library(int books) {
		// With 40 books there are 13 authors, 3 branches and 20 members.
		int authors = Math.max(4, books / 3);
		int branches = Math.max(3, books / 20);
		int members = Math.max(4, books / 2);
		for (int a = 0; a < authors; a++) {
			type("author", a, "Author");
			add(node("author", a), "name", text("Author " + a));
			add(node("author", a), "country", text(a % 2 == 0 ? "NO" : "SE"));
		}
		for (int b = 0; b < branches; b++) {
			type("branch", b, "Branch");
			add(node("branch", b), "name", text("Branch " + b));
		}
		for (int m = 0; m < members; m++) {
			type("member", m, "Member");
			add(node("member", m), "name", text("Member " + m));
		}
		int copies = 0;
		for (int b = 0; b < books; b++) {
			type("book", b, "Book");
			add(node("book", b), "title", text("Book " + b));
			add(node("book", b), "writtenBy", node("author", b % authors));
			// The copy counter advances in the loop header, giving book b the copies 2b and 2b +
			// 1, and 2 x books copies in all.
			for (int k = 0; k < 2; k++, copies++) {
				type("copy", copies, "Copy");
				add(node("book", b), "hasCopy", node("copy", copies));
				add(node("copy", copies), "locatedAt", node("branch", copies % branches));
			}
		}
		for (int l = 0; l < copies; l++) {
			type("loan", l, "Loan");
			// One loan per copy; stepping by 7 visits each copy exactly once only when the copy
			// count shares no factor with 7, as 80 does for 40 books.
			add(node("loan", l), "loanedCopy", node("copy", (l * 7) % copies));
			add(node("loan", l), "borrowedBy", node("member", l % members));
			LocalDate loanDate = BASE_DATE.plusDays(l % 20);
			add(node("loan", l), "loanDate", date(loanDate));
			// Loan dates spread over 20 days and due dates fall 7 to 20 days after them; only even
			// loans have a return date, 5 days after the loan.
			add(node("loan", l), "dueDate", date(loanDate.plusDays(7 + l % 14)));
			if (l % 2 == 0) {
				add(node("loan", l), "returnedDate", date(loanDate.plusDays(5)));
			}
		}
	}

	private void engineering(int components) {
		// With 40 components there are 8 assemblies and 20 requirements.
		int assemblies = Math.max(4, components / 5);
		int requirements = Math.max(3, components / 2);
		for (int a = 0; a < assemblies; a++) {
			type("assembly", a, "Assembly");
			add(node("assembly", a), "name", text("Assembly " + a));
		}
		for (int c = 0; c < components; c++) {
			type("component", c, "Component");
			add(node("component", c), "name", text("Component " + c));
			add(node("component", c), "partOf", node("assembly", c % assemblies));
			if (c > 0) {
				// (3c + 1) % c reduces to 1 % c, so component 1 depends on 0 and every later
				// component depends on 1.
				add(node("component", c), "dependsOn", node("component", (c * 3 + 1) % c));
			}
			if (c > 1 && c % 2 == 0) {
				// Even components from 2 on also depend on their half, so 8 depends on 4 and 4 on
				// 2.
				add(node("component", c), "dependsOn", node("component", c / 2));
			}
		}
		for (int r = 0; r < requirements; r++) {
			type("requirement", r, "Requirement");
			add(node("requirement", r), "name", text("REQ-" + (1000 + r)));
			add(node("requirement", r), "satisfies", node("component", r % components));
			add(node("requirement", r), "satisfies", node("component", (r * 2 + 1) % components));
			if (r % 3 != 2) {
				// Requirements with r % 3 == 2 get no test, and tests get no type; those with r %
				// 3 == 0 also get a measurement of the same index, valued 0.80 to 0.95 in steps of
				// 0.05.
				add(node("requirement", r), "verifiedBy", node("test", r));
			}
			if (r % 3 == 0) {
				add(node("test", r), "verifiedBy", node("measurement", r));
				type("measurement", r, "Measurement");
				add(node("measurement", r), "measuredValue", decimal(new BigDecimal("0.80").add(
						new BigDecimal("0.05").multiply(BigDecimal.valueOf(r % 4)))));
				add(node("measurement", r), "measuredAt", date(BASE_DATE.plusDays(r % 30)));
			}
		}
	}

	private void connected(int nodes) {
		for (int n = 0; n < nodes; n++) {
			type("node", n, "Node");
			add(node("node", n), "weight", VF.createLiteral(n % 10));
			// Pairs of nodes link both ways; the other edges spread out.
			add(node("node", n), "connectsTo", node("node", (n ^ 1) % nodes));
			for (int k = 2; k <= 3; k++) {
				add(node("node", n), "connectsTo", node("node", (n * k + k) % nodes));
			}
		}
	}

	private void train(int services) {
		// With 40 services there are 4 lines, 16 sections and 17 operational points; the one extra
		// point closes the last section, since section s joins points s and s + 1.
		int lines = Math.max(3, services / 10);
		int sectionsPerLine = 4;
		for (int l = 0; l < lines; l++) {
			type("line", l, "Line");
			add(node("line", l), "name", text("Line " + l));
		}
		int points = lines * sectionsPerLine + 1;
		for (int o = 0; o < points; o++) {
			type("op", o, "OperationalPoint");
			add(node("op", o), "name", text("OP " + o));
			add(node("op", o), "code", text("OP-" + o));
		}
		int sections = lines * sectionsPerLine;
		for (int s = 0; s < sections; s++) {
			type("section", s, "SectionOfLine");
			add(node("section", s), "partOfLine", node("line", s / sectionsPerLine));
			// A line is linked to the starting point of each of its sections.
			add(node("line", s / sectionsPerLine), "connectsOperationalPoint", node("op", s));
			add(node("section", s), "connectsOperationalPoint", node("op", s));
			add(node("section", s), "connectsOperationalPoint", node("op", s + 1));
			for (int t = 0; t < 2; t++) {
				int track = s * 2 + t;
				type("track", track, "TrackSection");
				add(node("section", s), "hasTrackSection", node("track", track));
				// Track 2s is the main track of section s and 2s + 1 its siding; lengths cycle
				// 500, 750, 1000 and 1250.
				add(node("track", track), "length", VF.createLiteral(500 + 250 * (track % 4)));
				add(node("track", track), "trackType", text(t == 0 ? "main" : "siding"));
			}
		}
		for (int v = 0; v < services; v++) {
			type("service", v, "TrainService");
			add(node("service", v), "scheduledTime", VF.createLiteral(String.format("%02d:00:00", 6 + v % 6), XSD.TIME));
			// Each service takes sections by index; service 3, for example, runs on sections 6 and
			// 7 and passes points 6 and 7.
			int first = (v * 2) % sections;
			add(node("service", v), "runsOnSection", node("section", first));
			add(node("service", v), "runsOnSection", node("section", first % sectionsPerLine == sectionsPerLine - 1
					? first - 1
					: first + 1));
			add(node("service", v), "passesThrough", node("op", first));
			add(node("service", v), "passesThrough", node("op", first + 1));
		}
	}

	private void grid(int substations) {
		// Each substation index also names one generator and one line; line s joins substation s
		// and the next, the last wrapping to 0, so the lines form a ring, and a single
		// substation's line joins it to itself.
		for (int s = 0; s < substations; s++) {
			type("substation", s, "Substation");
			add(node("substation", s), "name", text("Substation " + s));
			type("generator", s, "Generator");
			add(node("generator", s), "name", text("Generator " + s));
			add(node("generator", s), "capacity", VF.createLiteral(400 + 100 * (s % 6)));
			add(node("generator", s), "feeds", node("substation", s));
			type("line", s, "Line");
			add(node("line", s), "name", text("Line " + s));
			add(node("line", s), "capacity", VF.createLiteral(500 + 100 * (s % 3)));
			add(node("line", s), "connectsTo", node("substation", s));
			add(node("line", s), "connectsTo", node("substation", (s + 1) % substations));
			for (int t = 0; t < 2; t++) {
				// Numbering is nested: substation 3 owns transformers 6 and 7, which own meters 12
				// to 15, each meter measuring the load of the same index.
				int transformer = s * 2 + t;
				type("transformer", transformer, "Transformer");
				add(node("transformer", transformer), "name", text("Transformer " + transformer));
				add(node("transformer", transformer), "feeds", node("substation", s));
				for (int m = 0; m < 2; m++) {
					int meter = transformer * 2 + m;
					type("meter", meter, "Meter");
					add(node("transformer", transformer), "hasMeter", node("meter", meter));
					add(node("meter", meter), "serial", text("SN-" + meter));
					add(node("meter", meter), "measures", node("load", meter));
					add(node("load", meter), "loadValue", VF.createLiteral(40 + (meter * 37) % 200));
					add(node("load", meter), "loadType", text(meter % 2 == 0 ? "residential" : "industrial"));
					add(node("load", meter), "unit", text("kW"));
				}
			}
		}
	}

	private void pharma(int drugs) {
		// With 40 drugs there are 10 diseases, 13 targets, 4 pathways, 4 classes, 8 side effects
		// and 8 biomarkers; pathways follow the target count rather than the drug count.
		int diseases = Math.max(10, drugs / 4);
		int targets = Math.max(3, drugs / 3);
		int pathways = Math.max(2, targets / 3);
		int classes = Math.max(2, drugs / 10);
		int sideEffects = Math.max(3, drugs / 5);
		int biomarkers = Math.max(5, drugs / 5);
		String[] severities = { "Mild", "Moderate", "Severe" };
		for (int d = 0; d < diseases; d++) {
			// Diseases, classes, side effects, pathways, molecules, arms and results get no type
			// statement.
			add(node("disease", d), "name", text("Disease " + d));
		}
		for (int t = 0; t < targets; t++) {
			type("target", t, "Target");
			add(node("target", t), "inPathway", node("pathway", t % pathways));
		}
		for (int c = 0; c < classes; c++) {
			add(node("class", c), "name", text("Class " + c));
		}
		for (int s = 0; s < sideEffects; s++) {
			add(node("side-effect", s), "severity", text(severities[s % 3]));
		}
		for (int d = 0; d < drugs; d++) {
			type("drug", d, "Drug");
			add(node("drug", d), "name", text("Drug " + d));
			add(node("drug", d), "hasMolecule", node("molecule", d));
			add(node("molecule", d), "inClass", node("class", d % classes));
			add(node("drug", d), "targets", node("target", d % targets));
			// Every drug targets two neighbouring targets, and one in three (d % 3 == 1) a third.
			add(node("drug", d), "targets", node("target", (d + 1) % targets));
			if (d % 3 == 1) {
				add(node("drug", d), "targets", node("target", (d + 2) % targets));
			}
			if (d % 3 != 0) {
				// Drugs with d % 3 == 0 have no indication; every drug has one contraindication
				// four diseases further on.
				add(node("drug", d), "indicatedFor", node("disease", d % diseases));
			}
			add(node("drug", d), "contraindicatedFor", node("disease", (d + 4) % diseases));
			add(node("drug", d), "hasSideEffect", node("side-effect", d % sideEffects));
			// Two drugs share each trial: the even drug creates and types trial d / 2 and the odd
			// drug after it joins that trial, so a trial has two arms except the last when the
			// drug count is odd.
			int trial = d / 2;
			if (d % 2 == 0) {
				type("trial", trial, "ClinicalTrial");
				add(node("trial", trial), "studiesDisease", node("disease", trial % diseases));
			}
			add(node("drug", d), "testedIn", node("trial", trial));
			add(node("trial", trial), "hasArm", node("arm", d));
			add(node("arm", d), "armDrug", node("drug", d));
			add(node("arm", d), "armComparator", node("drug", (d + 1) % drugs));
			add(node("arm", d), "hasResult", node("result", d));
			add(node("result", d), "biomarker", node("biomarker", d % biomarkers));
			// BigDecimal.valueOf(x, 2) puts two digits after the point, so p-values run 0.00 to
			// 0.09, effect sizes 0.20 to 0.99 and response rates 0.30 to 0.99.
			add(node("result", d), "pValue", decimal(BigDecimal.valueOf(d % 10, 2)));
			add(node("result", d), "effectSize", decimal(BigDecimal.valueOf(20 + (d * 13) % 80, 2)));
			add(node("result", d), "responseRate", decimal(BigDecimal.valueOf(30 + (d * 17) % 70, 2)));
			// Drug 0 forms no combination. An even drug pairs with the drug one target count
			// later, or earlier near the end, and otherwise, like every odd drug, with the drug
			// before it; with 40 drugs and 13 targets, drug 2 pairs with 15, drug 30 with 17 and
			// drug 5 with 4.
			if (d > 0) {
				type("combination", d, "Combination");
				add(node("combination", d), "combinationOf", node("drug", d));
				// Drugs a multiple of the target count apart share both targets.
				add(node("combination", d), "combinationOf", node("drug", d % 2 == 0 && d + targets < drugs
						? d + targets
						: d % 2 == 0 && d >= targets ? d - targets : d - 1));
				add(node("combination", d), "synergyScore", decimal(BigDecimal.valueOf(50 + (d * 11) % 50, 2)));
			}
		}
	}

	private IRI node(String kind, int index) {
		// Kind and index are joined under the theme namespace, such as book/3.
		return VF.createIRI(theme.getNamespace() + kind + "/" + index);
	}

	private void type(String kind, int index, String type) {
		handler.handleStatement(VF.createStatement(node(kind, index), RDF.TYPE, VF.createIRI(theme.getNamespace(), type)));
	}

	private void add(Resource subject, String predicate, Value object) {
		handler.handleStatement(VF.createStatement(subject, VF.createIRI(theme.getNamespace(), predicate), object));
	}

	private static Value text(String label) {
		return VF.createLiteral(label);
	}

	private static Value date(LocalDate date) {
		// LocalDate.toString gives the ISO yyyy-MM-dd form that xsd:date expects.
		return VF.createLiteral(date.toString(), XSD.DATE);
	}

	private static Value decimal(BigDecimal value) {
		return VF.createLiteral(value);
	}
}
