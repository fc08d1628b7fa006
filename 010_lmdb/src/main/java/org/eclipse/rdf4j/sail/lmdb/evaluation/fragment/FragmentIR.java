/*
 * Wraps a FragmentNode tree with its result kind, arity, effect class and placement, and derives
 * from one recursive walk the data FragmentCompiler relies on. The constructor visits the tree in
 * pre-order, left operand before right, collecting a mask of the arguments read, the highest
 * constant slot, an estimated bytecode size and the count of escape sites. It also builds the
 * textual shapeKey that the compiler's cache uses. Escape sites must carry numbers 0, 1, 2 in the
 * order the walk meets them, otherwise construction fails.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
public final class FragmentIR {
	private final FragmentNode root;
	private final FragmentResultKind resultKind;
	private final int arity;
	private final EffectClass effects;
	private final PlacementContract placement;

	/**
	 * The shape key encodes the result kind's ordinal, the tree's node kinds, operator ordinals,
	 * argument indexes and constant slots, followed by the arity.
	 */
	private final String shapeKey;
	/**
	 * Bit i is set when argument i appears anywhere in the tree.
	 */
	private final int argumentMask;
	private final int constantSlotCount;
	private final int escapeSiteCount;
	private final int estimatedBytecodeSize;

	/**
	 * placement is stored as given and may be null, as predicate() passes.
	 */
	private FragmentIR(FragmentNode root, FragmentResultKind resultKind, int arity,
			EffectClass effects, PlacementContract placement) {
		this.root = Objects.requireNonNull(root, "root");
		this.resultKind = Objects.requireNonNull(resultKind, "resultKind");
		this.effects = Objects.requireNonNull(effects, "effects");
		this.placement = placement;

		Analysis analysis = new Analysis();
		StringBuilder key = new StringBuilder(64);
		key.append(resultKind.ordinal()).append(':');
		analyze(root, analysis, key);

		// Example: a mask of 0b101 (arguments 0 and 2) derives arity 3, and a tree that reads no
		// argument derives arity 0.
		if (arity < 0) {
			// Derive the smallest arity covering the argument indices the tree reads.
			arity = 32 - Integer.numberOfLeadingZeros(analysis.argumentMask);
		} else if (Integer.numberOfLeadingZeros(analysis.argumentMask) < 32 - arity) {
			// Example: declared arity 2 with mask 0b100 has 29 leading zeros, fewer than 30, so
			// argument 2 is out of range.
			throw new IllegalArgumentException(
					"fragment reads an argument beyond its declared arity of " + arity);
		}
		this.arity = arity;
		this.argumentMask = analysis.argumentMask;
		// One past the highest slot read, so slots 0 and 3 give 4, and a tree with no constants
		// gives 0.
		this.constantSlotCount = analysis.maxConstantSlot + 1;
		this.escapeSiteCount = analysis.escapeSites;
		this.estimatedBytecodeSize = analysis.estimatedBytecode;

		// Appending the arity keeps trees of the same shape but different declared arity apart in
		// the cache.
		this.shapeKey = key.append('/').append(arity).toString();
	}

	/** Smart constructor for the canonical predicate form: arity derived as the smallest one covering every
	 * argument read, effects {@link EffectClass#PURE}. Construction validates that escape sites are numbered
	 * in pre-order.
	 * @param root root argument.
	 * @return a canonicalized fragment. */
	public static FragmentIR predicate(FragmentNode root) {
		return new FragmentIR(root, FragmentResultKind.PREDICATE, -1, EffectClass.PURE, null);
	}

	/** General smart constructor with an explicit result kind, arity, effect class and placement.
	 * @param root root argument.
	 * @param resultKind result kind.
	 * @param arity declared arity, or negative to derive it from the arguments read.
	 * @param effects effects argument.
	 * @param placement placement argument.
	 * @return a canonicalized fragment. */
	public static FragmentIR of(FragmentNode root, FragmentResultKind resultKind, int arity,
			EffectClass effects, PlacementContract placement) {
		return new FragmentIR(root, resultKind, arity, effects, placement);
	}

	public FragmentNode root() {
		return root;
	}

	public FragmentResultKind resultKind() {
		return resultKind;
	}

	public int arity() {
		return arity;
	}

	public EffectClass effects() {
		return effects;
	}

	public PlacementContract placement() {
		return placement;
	}

	public int argumentMask() {
		return argumentMask;
	}

	public int constantSlotCount() {
		return constantSlotCount;
	}

	/** Number of escape sites, each tied to its canonical pre-order slot. */
	public int escapeSiteCount() {
		return escapeSiteCount;
	}

	public int estimatedBytecodeSize() {
		return estimatedBytecodeSize;
	}

	/** The compiler's cache identity: the structural shape plus the arity. */
	public String shapeKey() {
		return shapeKey;
	}

	@Override
	public String toString() {
		return "FragmentIR[" + shapeKey + "]";
	}

	private static final class Analysis {
		int argumentMask;
		int maxConstantSlot = -1;
		int escapeSites;
		int estimatedBytecode;
	}

	/**
	 * Each node adds a fixed bytecode estimate; for example Compare LT over Argument 0 and
	 * Constant 1 adds 16 + 2 + 4 = 22 and writes `cm2(a0,c1)`.
	 */
	private static void analyze(FragmentNode node, Analysis analysis, StringBuilder key) {
		if (node instanceof FragmentNode.Argument argument) {
			analysis.argumentMask |= 1 << argument.index();
			analysis.estimatedBytecode += 2;
			key.append('a').append(argument.index());
		} else if (node instanceof FragmentNode.Constant constant) {
			analysis.maxConstantSlot = Math.max(analysis.maxConstantSlot, constant.slot());
			analysis.estimatedBytecode += 4;
			key.append('c').append(constant.slot());
		} else if (node instanceof FragmentNode.IsBound isBound) {
			analysis.estimatedBytecode += 6;
			key.append("bd(");
			analyze(isBound.input(), analysis, key);
			key.append(')');
		} else if (node instanceof FragmentNode.TypeGuard guard) {
			analysis.estimatedBytecode += 12;
			key.append("tg").append(guard.capability().ordinal()).append('(');
			analyze(guard.input(), analysis, key);
			key.append(')');
		} else if (node instanceof FragmentNode.DecodeInline decode) {
			analysis.estimatedBytecode += 10;
			key.append("di").append(decode.kind().ordinal()).append('(');
			analyze(decode.input(), analysis, key);
			key.append(')');
		} else if (node instanceof FragmentNode.Compare compare) {
			analysis.estimatedBytecode += 16;
			key.append("cm").append(compare.op().ordinal()).append('(');
			// Left is walked before right here and in every other binary node, which defines the
			// pre-order that escape numbering must follow.
			analyze(compare.left(), analysis, key);
			key.append(',');
			analyze(compare.right(), analysis, key);
			key.append(')');
		} else if (node instanceof FragmentNode.SameTerm sameTerm) {
			analysis.estimatedBytecode += 8;
			key.append("st(");
			analyze(sameTerm.left(), analysis, key);
			key.append(',');
			analyze(sameTerm.right(), analysis, key);
			key.append(')');
		} else if (node instanceof FragmentNode.BooleanAnd and) {
			analysis.estimatedBytecode += 8;
			key.append("&(");
			analyze(and.left(), analysis, key);
			key.append(',');
			analyze(and.right(), analysis, key);
			key.append(')');
		} else if (node instanceof FragmentNode.BooleanOr or) {
			analysis.estimatedBytecode += 8;
			key.append("|(");
			analyze(or.left(), analysis, key);
			key.append(',');
			analyze(or.right(), analysis, key);
			key.append(')');
		} else if (node instanceof FragmentNode.BooleanNot not) {
			analysis.estimatedBytecode += 4;
			key.append("!(");
			analyze(not.input(), analysis, key);
			key.append(')');
		} else if (node instanceof FragmentNode.Arithmetic arithmetic) {
			analysis.estimatedBytecode += 14;
			key.append("ar").append(arithmetic.op().ordinal()).append('(');
			analyze(arithmetic.left(), analysis, key);
			key.append(',');
			analyze(arithmetic.right(), analysis, key);
			key.append(')');
		} else {
			// Any node that is none of the kinds above must be an Escape, or this cast fails.
			FragmentNode.Escape escape = (FragmentNode.Escape) node;
			// Sites must run 0, 1, 2 in walk order; a tree whose first escape carries site 1 is
			// rejected.
			if (escape.canonicalSite() != analysis.escapeSites) {
				throw new IllegalArgumentException("escape site " + escape.canonicalSite()
						+ " out of canonical pre-order position (expected " + analysis.escapeSites + ")");
			}
			analysis.escapeSites++;
			analysis.estimatedBytecode += 10;
			key.append("esc").append(escape.canonicalSite());
		}
	}
}
