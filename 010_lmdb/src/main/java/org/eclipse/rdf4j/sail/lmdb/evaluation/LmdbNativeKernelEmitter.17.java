package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {

	/**
	 * Emission state for one kernel: the pipeline nesting depth, the OPTIONAL frames in order, and
	 * the counter used to name predicate cursors.
	 */
	private static final class Emission {

		private final LmdbNativeKernelIr.Kernel kernel;
		private int synchronousPipelineDepth;
		/* OPTIONAL frames in emission order; a frame's index is its generated name suffix. */
		private final List<LmdbNativeKernelIr.LexicalFrameLeftJoin> lexicalFrames = new ArrayList<>();
		private int nextPredicateEnumId;

		/**
		 * Appends Java source for one IR node. next is the source for the rest of the chain and is
		 * placed inside the node's innermost loop. A negative resumeFrame disables the resumable
		 * form.
		 */
		private void emitNode(final StringBuilder body, final LmdbNativeKernelIr.Node n, final String next,
				final boolean booleanMode, final int resumeFrame) {
			final String indent = "        ";

			// PlanFactors is handled before the resume check, so it never takes the resumable
			// path.
			if (n instanceof LmdbNativeKernelIr.PlanFactors p) {
				emitPlanFactors(body, p, next);
				return;
			}

			// The resumable form is used only when a frame is given and emitResumableProducer
			// accepts the node; otherwise the plain loop below is emitted.
			if (resumeFrame >= 0 && emitResumableProducer(body, n, next, resumeFrame)) {
				return;
			}

			if (n instanceof LmdbNativeKernelIr.ScanQuad s) {
				final String cur = "qb" + s.scan;
				body.append(indent).append("KernelQuadCursor cur = scanner.open(").append(s.scan).append(", ")
						.append(scanTerms(s)).append(");\n");
				beginCursorScope(body, indent);
				emitScanBuffer(body, indent, cur);
				body.append(indent).append("int n = cur.fill(").append(cur)
						.append(", KernelRuntime.SCAN_BATCH_ROWS);\n");
				// fill returns the number of rows placed in the buffer, up to SCAN_BATCH_ROWS, and
				// 0 ends the scan. Cancellation is checked once per batch.
				body.append(indent).append("while (n > 0) {\n");
				body.append(indent).append("    KernelRuntime.checkCancelled(cancel);\n");
				body.append(indent).append("    for (int i = 0; i < n; i++) {\n");
				emitScanColumns(body, indent + "        ", s, cur, "i");
				body.append(next(next, indent + "        "));
				body.append(indent).append("    }\n");
				body.append(indent).append("    n = cur.fill(").append(cur).append(", KernelRuntime.SCAN_BATCH_ROWS);\n");
				body.append(indent).append("}\n");
				// The scan cursor is closed in the cursor scope's cleanup together with
				// cursorFailure.
				endCursorScope(body, indent, "KernelRuntime.closeScanCursor(cur, cursorFailure);");
				return;
			}

			if (n instanceof LmdbNativeKernelIr.PlanRows p) {
				final String cursor = "pc" + p.plan;
				final String cur = "pb" + p.plan;
				/* a weighted kernel fills a multiplicity per row alongside the batch */
				final boolean weighted = LmdbNativeKernelIr.weightedPlanCount(kernel);
				final String weightBuffer = "pw" + p.plan;
				final String fillCall = weighted ? ".fillWeighted(" + cur + ", " + weightBuffer
						: ".fill(" + cur;
				// The weight buffer has SCAN_BATCH_ROWS entries, matching the fill limit, so one
				// batch always fits alongside its rows.
				if (weighted) {
					body.append(indent).append("long[] ").append(weightBuffer)
							.append(" = new long[KernelRuntime.SCAN_BATCH_ROWS];\n");
				}
				emitPlanInputs(body, indent, p);
				body.append(indent).append(cursor).append(" = p").append(p.plan).append(".open();\n");
				beginCursorScope(body, indent);
				emitPlanBuffer(body, indent, cur, p.outCols.length);
				body.append(indent).append("int n = ").append(cursor).append(fillCall)
						.append(", KernelRuntime.SCAN_BATCH_ROWS);\n");
				body.append(indent).append("while (n > 0) {\n");
				body.append(indent).append("    KernelRuntime.checkCancelled(cancel);\n");
				body.append(indent).append("    for (int i = 0; i < n; i++) {\n");
				emitPlanColumns(body, indent + "        ", p, cur, "i");
				if (weighted) {
					/* each row's multiplicity must be positive; it is added to the count directly */
					body.append(indent).append("        if (").append(weightBuffer)
							.append("[i] <= 0L) throw new IllegalStateException(\"nonpositive plan multiplicity\");\n");
					// In weighted mode the next chain is never emitted. Each plan row contributes
					// its weight to the count through updateBy, so a weighted PlanRows must be the
					// last step of its pipeline.
					body.append(indent).append("        updateBy(").append(weightBuffer).append("[i]);\n");
				} else {
					body.append(next(next, indent + "        "));
				}
				body.append(indent).append("    }\n");
				body.append(indent).append("    n = ").append(cursor).append(fillCall)
						.append(", KernelRuntime.SCAN_BATCH_ROWS);\n");
				body.append(indent).append("}\n");
				final String cleanup = emitPlanRowsCleanup(p);
				// Plan cursor cleanup is emitted as a call taking cursorFailure, like the scan
				// cleanup.
				endCursorScope(body, indent, cleanup + "(cursorFailure);");
				return;
			}

			if (n instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection e) {
				final String view = "ndi" + e.view;
				// The bulk path counts without binding v<col> or running next. Math.addExact makes
				// a sum overflowing long throw ArithmeticException instead of wrapping.
				if (nodeDomainIntersectionBulkCount()) {
					body.append(indent).append("long intersectionCount = 0L;\n");
					body.append(indent).append("for (int partition = 0; partition < ").append(view)
							.append(".partitionCount(); partition++) {\n");
					body.append(indent).append("    KernelRuntime.checkCancelled(cancel);\n");
					body.append(indent)
							.append("    intersectionCount = Math.addExact(intersectionCount, ").append(view)
							.append(".countPartition(partition));\n");
					body.append(indent).append("}\n");
					body.append(indent).append("updateBy(intersectionCount);\n");
					return;
				}
				body.append(indent).append("for (int partition = 0; partition < ").append(view)
						.append(".partitionCount(); partition++) {\n");
				body.append(indent).append("    NativeLmdbQuerySource.NodeDomainIntersection.Cursor ndiCursor = ")
						.append(view).append(".cursor(partition);\n");
				body.append(indent).append("    while (ndiCursor.next()) {\n");
				// Polls cancellation once every 1024 iterations, when the low ten bits of pollTick
				// wrap to zero, instead of on every row.
				body.append(indent).append("        if ((++pollTick & 1023) == 0) KernelRuntime.checkCancelled(cancel);\n");
				body.append(indent).append("        v").append(e.col).append(" = ndiCursor.nodeId();\n");
				body.append(next(next, indent + "        "));
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
				return;
			}

			if (n instanceof LmdbNativeKernelIr.SipDomainProbe sip) {
				emitSipDomainProbe(body, sip, next);
				return;
			}

			if (n instanceof LmdbNativeKernelIr.SipKeyProbe sip) {
				emitSipKeyProbe(body, sip, next);
				return;
			}

			if (n instanceof LmdbNativeKernelIr.SipDomainWildcard sip) {
				emitSipDomainWildcard(body, sip, next);
				return;
			}

			if (n instanceof LmdbNativeKernelIr.SipKeyWildcard sip) {
				emitSipKeyWildcard(body, sip, next);
				return;
			}

			if (n instanceof LmdbNativeKernelIr.EnumerateWildcard ew) {
				emitEnumerateWildcard(body, ew, next);
			} else if (n instanceof LmdbNativeKernelIr.EnumerateAdjKeys ek) {
				final int implicitSipSite = implicitSipDrivenSite(ek);
				final String a = (ek.wildcard ? "wa" : "a") + ek.adjacency;
				final String kc = "ak" + keyRunCursorId(ek);
				if (ek.valueCol < 0) {
					/* no value column: enumerate the distinct keys only, a batch at a time */
					final String kb = "akb" + keyRunCursorId(ek);
					emitOpenKeyCursor(body, indent, ek, a, kc);
					// A null key cursor yields no rows, and then no cursor scope is opened or
					// closed.
					body.append(indent).append("if (").append(kc).append(" != null) {\n");
					beginCursorScope(body, indent + "    ");
					body.append(indent).append("    int kn;\n");
					body.append(indent).append("    while ((kn = ").append(kc).append(".fillKeys(").append(kb)
							.append(", 0, ").append(kb).append(".length)) > 0) {\n");
					body.append(indent).append("        KernelRuntime.checkCancelled(cancel);\n");
					body.append(indent).append("        for (int kj = 0; kj < kn; kj++) {\n");
					body.append(indent).append("            v").append(ek.keyCol).append(" = ")
							.append(kb).append("[kj];\n");
					if (implicitSipSite >= 0) {
						body.append(indent).append("            implicitSipDriven").append(implicitSipSite)
								.append("++;\n");
					}
					body.append(next(next, indent + "            "));
					body.append(indent).append("        }\n");
					body.append(indent).append("    }\n");
					endKeyCursorScope(body, indent + "    ", kc);
					body.append(indent).append("}\n");
				} else {
					emitOpenKeyCursor(body, indent, ek, a, kc);
					body.append(indent).append("if (").append(kc).append(" != null) {\n");
					beginCursorScope(body, indent + "    ");
					body.append(indent).append("    while (").append(kc).append(".advance()) {\n");
					body.append(indent).append("        v").append(ek.keyCol).append(" = ").append(kc)
							.append(".key();\n");
					if (implicitSipSite >= 0) {
						body.append(indent).append("        implicitSipDriven").append(implicitSipSite)
								.append("++;\n");
					}
					body.append(indent).append("        long end = ").append(kc).append(".runSize();\n");
					body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
					body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					emitEarlyPhysicalProofGuards(body, indent + "            ");
					final String ctx = emitKeyRunCtxEntry(body, indent + "            ", ek, kc, "i");
					body.append(ctx).append("v").append(ek.valueCol).append(" = ").append(kc)
							.append(ctxActive(n) ? ".neighborInContextSpan(i);\n" : ".neighborAt(i);\n");
					body.append(next(next, ctx));
					closeCtxEntry(body, indent + "            ", ek);
					body.append(indent).append("        }\n");
					body.append(indent).append("    }\n");
					endKeyCursorScope(body, indent + "    ", kc);
					body.append(indent).append("}\n");
				}
			} else if (n instanceof LmdbNativeKernelIr.EnumerateDomain ed) {
				final int sipSite = sipDrivenSite(ed);
				body.append(indent).append("long[] dom = dom").append(ed.domain).append(";\n");
				body.append(indent).append("int domO = domO").append(ed.domain).append(";\n");
				body.append(indent).append("int domL = domL").append(ed.domain).append(";\n");
				body.append(indent).append("for (int i = 0; i < domL; i++) {\n");
				body.append(indent).append("    if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				if (sipSite >= 0) {
					/* counts the domain terms driven by this SIP site */
					body.append(indent).append("    sipDriven").append(sipSite).append("++;\n");
				}
				body.append(indent).append("    v").append(ed.col).append(" = dom[domO + i];\n");
				body.append(next(next, indent + "    "));
				body.append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.EnumerateEntry) {
				/* no loop of its own: continue with the next node */
				body.append(next(next, indent));
			} else if (n instanceof LmdbNativeKernelIr.Probe p) {
				final String cursor = "ar" + boundRunCursorId(p);
				body.append(indent).append("long key = ").append(p.key.token()).append(";\n");
				// -1 means unbound. An unbound key, or a bind returning 0, produces no rows.
				body.append(indent).append("if (key != -1L) {\n");
				body.append(indent).append("    long end = ").append(cursor).append(".bind(key);\n");
				body.append(indent).append("    if (end > 0L) {\n");
				body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				String ctx = indent + "            ";
				ctx = emitBoundCtxEntry(body, ctx, p, cursor, "i");
				body.append(ctx).append("v").append(p.valueCol).append(" = ").append(cursor)
						.append(ctxActive(n) ? ".neighborInContextSpan(i);\n" : ".neighborAt(i);\n");
				body.append(next(next, ctx));
				closeCtxEntry(body, indent + "            ", p);
				body.append(indent).append("        }\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.EnumeratePredicates ep) {
				if (ep.wildcard) {
					/* only payload demand is emitted here; other demands take the bound-wildcard path */
					if (ep.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						emitBoundWildcardDemand(body, ep, next);
						return;
					}
					final String wa = "wa" + ep.view;
					final String wk = "waK" + ep.view;
					final String wr = "waR" + ep.view;
					body.append(indent).append("long key = ").append(ep.key.token()).append(";\n");
					if (ep.target != null) {
						body.append(indent).append("long target = ").append(ep.target.token()).append(";\n");
					}
					body.append(indent).append(indent).append("if (key != -1L")
							.append(ep.target == null ? "" : " && target != -1L").append(") {\n");
					// A single-key batch: waK[0] holds the key, and findBatch writes its run
					// handle into waR[0]. Only a positive handle is walked, once per predicate
					// position.
					body.append(indent).append("    ").append(wk).append("[0] = key;\n");
					body.append(indent).append("    int pc = ").append(wa).append(".predicateCount();\n");
					body.append(indent).append("    for (int po = 0; po < pc; po++) {\n");
					body.append(indent).append("        if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					body.append(indent).append("        ").append(wa).append(".bind(po);\n");
					body.append(indent).append("        ").append(wa).append(".findBatch(").append(wk)
							.append(", 0, 1, ").append(wr).append(", 0);\n");
					body.append(indent).append("        long rh = ").append(wr).append("[0];\n");
					body.append(indent).append("        if (rh > 0L) {\n");
					body.append(indent).append("            v").append(ep.predicateCol).append(" = ")
							.append(wa).append(".predicateAt(po);\n");
					body.append(indent)
							.append("            long end = ")
							.append(wa)
							.append(".size(rh);\n");
					body.append(indent).append("            for (long i = 0L; i < end; i++) {\n");
					body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					String ctx = indent + "                ";
					if (ep.target != null) {
						emitHeaderContextGuard(body, ctx, ep, wa, "i");
						body.append(ctx).append("long neighbor = ").append(wa).append(
								ctxActive(n) ? ".neighborInContextSpan(rh, i);\n" : ".neighborAt(rh, i);\n");
						// With a target, only neighbours equal to it continue, and the value
						// column takes that neighbour.
						body.append(ctx).append("if (neighbor == target) {\n");
						ctx += "    ";
					}
					ctx = emitCtxEntry(body, ctx, ep, wa, "i");
					if (ep.valueCol >= 0) {
						body.append(ctx).append("v").append(ep.valueCol).append(" = ")
								.append(ep.target == null ? wa + (ctxActive(n) ? ".neighborInContextSpan(rh, i)"
										: ".neighborAt(rh, i)")
										: "neighbor")
								.append(";\n");
					}
					body.append(next(next, ctx));
					closeCtxEntry(body, indent + "                ", ep);
					if (ep.target != null) {
						body.append(indent).append("                }\n");
					}
					body.append(indent).append("            }\n");
					body.append(indent).append("        }\n");
					body.append(indent).append("    }\n");
					body.append(indent).append("}\n");
				} else {
					final String np = "np" + ep.view;
					// Each node-predicate enumeration gets its own cursor variable (epC0, epC1,
					// …), so several of them in one generated body do not clash.
					final String epC = "epC" + nextPredicateEnumId++;
					body.append(indent).append("long key = ").append(ep.key.token()).append(";\n");
					body.append(indent).append("if (key != -1L) {\n");
					body.append(indent).append("    NativeLmdbQuerySource.NodePredicates.PredicateRowCursor ")
							.append(epC).append(" = ").append(np).append(".openRow(key);\n");
					body.append(indent).append("    try {\n");
					// A null row cursor here is treated as a failure, not as an empty result,
					// because the key was already accepted when the kernel was bound.
					body.append(indent).append("        if (").append(epC).append(" == null) {\n");
					body.append(indent)
							.append("            throw new IllegalStateException(\"node-predicate projection refused a node after kernel bind\");\n");
					body.append(indent).append("        }\n");
					body.append(indent).append("        while (").append(epC).append(".advance()) {\n");
					body.append(indent).append("            v").append(ep.predicateCol).append(" = ")
							.append(epC).append(".predicate();\n");
					body.append(indent).append("            long rh = ").append(epC).append(".runHandle();\n");
					body.append(indent)
							.append("            long end = ")
							.append(np)
							.append(".size(rh);\n");
					body.append(indent).append("            for (long i = 0L; i < end; i++) {\n");
					body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					String ctx = indent + "                ";
					ctx = emitCtxEntry(body, ctx, ep, np, "i");
					body.append(ctx).append("v").append(ep.valueCol).append(" = ").append(np)
							.append(ctxActive(n) ? ".neighborInContextSpan(rh, i);\n" : ".neighborAt(rh, i);\n");
					body.append(next(next, ctx));
					closeCtxEntry(body, indent + "                ", ep);
					body.append(indent).append("            }\n");
					body.append(indent).append("        }\n");
					// The row cursor is closed in finally, so an exception from next or from
					// cancellation does not leak it.
					body.append(indent).append("    } finally {\n");
					body.append(indent).append("        if (").append(epC).append(" != null) ").append(epC)
							.append(".close();\n");
					body.append(indent).append("    }\n");
					body.append(indent).append("}\n");
				}
			} else if (n instanceof LmdbNativeKernelIr.ProbeVariable pv) {
				/* runtime predicate: resolve the (key, predicate) run and walk its values */
				final String dy = "dy" + pv.view;
				body.append(indent).append("long key = ").append(pv.key.token()).append(";\n");
				body.append(indent).append("long pred = ").append(pv.predicate.token()).append(";\n");
				body.append(indent).append("if (key != -1L && pred != -1L) {\n");
				body.append(indent).append("    long rh = ").append(dy).append(".runFor(key, pred);\n");
				// NOT_COVERED means the runtime predicate cannot be served and throws. Any other
				// non-positive handle just yields no rows.
				body.append(indent)
						.append("    if (rh == NativeLmdbQuerySource.DynamicAdjacency.NOT_COVERED) {\n");
				body.append(indent)
						.append("        throw new IllegalStateException(\"dynamic adjacency refused a runtime predicate after kernel bind\");\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("    if (rh > 0L) {\n");
				body.append(indent).append("        long end = ").append(dy).append(".size(rh);\n");
				body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				String ctx = indent + "            ";
				ctx = emitCtxEntry(body, ctx, pv, dy, "i");
				body.append(ctx).append("v").append(pv.valueCol).append(" = ").append(dy)
						.append(ctxActive(n) ? ".neighborInContextSpan(rh, i);\n" : ".neighborAt(rh, i);\n");
				body.append(next(next, ctx));
				closeCtxEntry(body, indent + "            ", pv);
				body.append(indent).append("        }\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.ProbeClose pc) {
				/* bound key and target: count the neighbours equal to the target */
				final String a = (pc.dynamic ? "dy" : "a") + pc.adjacency;
				body.append(indent).append("long key = ").append(pc.key.token()).append(";\n");
				body.append(indent).append("long target = ").append(pc.target.token()).append(";\n");
				if (pc.dynamic) {
					body.append(indent).append("long pred = ").append(pc.predicate.token()).append(";\n");
				}
				body.append(indent).append("if (key != -1L && target != -1L")
						.append(pc.dynamic ? " && pred != -1L" : "").append(") {\n");
				body.append(indent).append("    long rh = ").append(a)
						.append(pc.dynamic ? ".runFor(key, pred);\n" : ".find(key);\n");
				if (pc.dynamic) {
					body.append(indent)
							.append("    if (rh == NativeLmdbQuerySource.DynamicAdjacency.NOT_COVERED) {\n");
					body.append(indent)
							.append("        throw new IllegalStateException(\"dynamic adjacency refused a runtime predicate after kernel bind\");\n");
					body.append(indent).append("    }\n");
				}
				body.append(indent).append("    if (rh > 0L) {\n");
				body.append(indent).append("        long m = 0L;\n");
				body.append(indent).append("        long end = ").append(a).append(".size(rh);\n");
				// The seek path starts at the offset lowerBound returns and stops at the first
				// neighbour that differs from target. A negative offset falls back to testing
				// every neighbour in the run.
				if (pc.seek) {
					body.append(indent).append("        long off = ").append(a)
							.append(".lowerBound(rh, 0L, target, 0L);\n");
					body.append(indent).append("        if (off >= 0L) {\n");
					body.append(indent)
							.append("            for (long i = off; i < end && ").append(a)
							.append(ctxActive(n) ? ".neighborInContextSpan(rh, i) == target; i++) {\n"
									: ".neighborAt(rh, i) == target; i++) {\n");
					body.append(indent)
							.append("                if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					body.append(indent).append("                m++;\n");
					body.append(indent).append("            }\n");
					body.append(indent).append("        } else {\n");
					body.append(indent).append("            for (long i = 0L; i < end; i++) {\n");
					body.append(indent)
							.append("                if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					body.append(indent).append("                if (").append(a)
							.append(ctxActive(n) ? ".neighborInContextSpan(rh, i) == target) {\n"
									: ".neighborAt(rh, i) == target) {\n");
					body.append(indent).append("                    m++;\n");
					body.append(indent).append("                }\n");
					body.append(indent).append("            }\n");
					body.append(indent).append("        }\n");
				} else {
					body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
					body.append(indent)
							.append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					body.append(indent).append("            if (").append(a)
							.append(ctxActive(n) ? ".neighborInContextSpan(rh, i) == target) {\n"
									: ".neighborAt(rh, i) == target) {\n");
					body.append(indent).append("                m++;\n");
					body.append(indent).append("            }\n");
					body.append(indent).append("        }\n");
				}
				/* with multiplicity outside boolean mode, emit one row per match; otherwise one row if any */
				if (pc.multiplicity && !booleanMode) {
					body.append(indent).append("        for (long r = 0L; r < m; r++) {\n");
					body.append(indent)
							.append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					body.append(next(next, indent + "            "));
					body.append(indent).append("        }\n");
				} else {
					body.append(indent).append("        if (m > 0L) {\n");
					body.append(next(next, indent + "            "));
					body.append(indent).append("        }\n");
				}
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.Intersect in) {
				emitIntersect(body, in, next, indent);
			} else if (n instanceof LmdbNativeKernelIr.FilterCompareId
					|| n instanceof LmdbNativeKernelIr.FilterEntryCompatible
					|| n instanceof LmdbNativeKernelIr.FilterInConstants
					|| n instanceof LmdbNativeKernelIr.FilterRangeUnsigned
					|| n instanceof LmdbNativeKernelIr.FilterDateCompare
					|| n instanceof LmdbNativeKernelIr.FilterFragmentCompare
					|| n instanceof LmdbNativeKernelIr.FilterValue) {
				emitScalarFilterGuard(body, n, next, indent);
			} else if (n instanceof LmdbNativeKernelIr.FilterResidual f) {
				// Every residual argument slot is set before testResidual runs.
				for (int i = 0; i < f.args.length; i++) {
					body.append(indent).append("hooks.residualSlot(").append(f.engineSlots[i]).append(", ")
							.append(f.args[i].token()).append(");\n");
				}
				final int filterSite = runtimeFilterSite(f);
				// Counters are only emitted for a runtime filter site. rfTest and factorCandidates
				// count tested rows, rfAccept counts passes, and factorRejected counts failures.
				if (filterSite >= 0) {
					body.append(indent).append("rfTest").append(filterSite).append("++;\n");
					body.append(indent).append("factorCandidates++;\n");
				}
				body.append(indent).append("if (hooks.testResidual(").append(f.residualId).append(")) {\n");
				if (filterSite >= 0) {
					body.append(indent).append("    rfAccept").append(filterSite).append("++;\n");
				}
				body.append(next(next, indent + "    ")).append(indent).append("} else {\n");
				if (filterSite >= 0) {
					body.append(indent).append("    factorRejected++;\n");
				}
				body.append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.LeftProbe lp) {
				/* OPTIONAL probe: without a match the row still passes with the probed column unbound (-1) */
				final String a = "a" + lp.adjacency;
				// matched starts false for every input row. Note that next appears twice in the
				// generated source: once per neighbour, and once in the unmatched branch with
				// v<valueCol> set to -1.
				body.append(indent).append("boolean matched = false;\n");
				body.append(indent).append("long key = ").append(lp.key.token()).append(";\n");
				body.append(indent).append("if (key != -1L) {\n");
				body.append(indent).append("    long rh = ").append(a).append(".find(key);\n");
				body.append(indent).append("    if (rh > 0L) {\n");
				body.append(indent).append("        long end = ").append(a).append(".size(rh);\n");
				body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
				body.append(indent).append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				body.append(indent).append("            v").append(lp.valueCol).append(" = ").append(a)
						.append(ctxActive(n) ? ".neighborInContextSpan(rh, i);\n" : ".neighborAt(rh, i);\n");
				body.append(indent).append("            matched = true;\n");
				body.append(next(next, indent + "            ")).append(indent).append("        }\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
				body.append(indent).append("if (!matched) {\n");
				body.append(indent).append("    v").append(lp.valueCol).append(" = -1L;\n");
				body.append(next(next, indent + "    ")).append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.EnumerateTerms et) {
				/* distinct bound term ids from positions 0 and 2 of an unbound scan */
				final String cur = "qb" + et.scan;
				// All four terms are -1, so the scan is opened unbound.
				body.append(indent).append("KernelQuadCursor cur = scanner.open(").append(et.scan).append(", -1L, -1L, -1L, -1L);\n");
				beginCursorScope(body, indent);
				emitScanBuffer(body, indent, cur);
				body.append(indent)
						.append("KernelRuntime.LongHashSet seen = new KernelRuntime.LongHashSet(16, null, null, KernelRuntime.cancellationPoll(cancel));\n");
				body.append(indent).append("int n = cur.fill(").append(cur).append(", KernelRuntime.SCAN_BATCH_ROWS);\n");
				body.append(indent).append("while (n > 0) {\n");
					body.append(indent).append("    KernelRuntime.checkCancelled(cancel);\n");
				body.append(indent).append("    for (int i = 0; i < n; i++) {\n");
				// Rows are laid out four longs wide. For example, row i = 3 reads cur[12] for
				// position 0 and cur[14] for position 2. A -1 in either position is skipped.
				for (final int slot : new int[] {
						0, 2
				}) {
					body.append(indent).append("        long t").append(slot).append(" = ").append(cur)
							.append("[i * 4 + ").append(slot).append("];\n");
					body.append(indent).append("        if (t").append(slot).append(" != -1L && seen.add(t")
							.append(slot).append(")) {\n");
					body.append(indent).append("            v").append(et.col).append(" = t").append(slot).append(";\n");
					body.append(next(next, indent + "            "));
					body.append(indent).append("        }\n");
				}
				body.append(indent).append("    }\n");
				body.append(indent).append("    n = cur.fill(").append(cur).append(", KernelRuntime.SCAN_BATCH_ROWS);\n");
				body.append(indent).append("}\n");
				endCursorScope(body, indent, "KernelRuntime.closeScanCursor(cur, cursorFailure);");
			} else if (n instanceof LmdbNativeKernelIr.LeftGroup lg) {
				/* One matched flag for the whole group, set by the arm's terminal. Unmatched rows
				 * restore the saved values, reset the group's columns and continue to `next`. */
				final int[] restore = lg.restoreColumns();
				final int id = registerLeftGroup(restore);
				final String matched = "lg" + id;
				// The arm's terminal sets the group flag before continuing with next, so the flag
				// is true if any arm row reached the end of the arm.
				final String term = matched + " = true;\n%I%" + next;
				final String armChain = emitPipeline(lg.arm, term, booleanMode);
				// Saves the restore columns into lgs<id> before the arm runs, because the arm
				// overwrites them. The unmatched branch copies them back.
				for (int i = 0; i < restore.length; i++) {
					body.append(indent).append("lgs").append(id).append('[').append(i).append("] = v")
							.append(restore[i]).append(";\n");
				}
				body.append(indent).append(matched).append(" = false;\n").append(indent);
				if (booleanMode) {
					// In boolean mode an accepting arm returns true at once and the unmatched
					// branch is skipped.
					body.append("if (").append(armChain).append("()) {\n").append(indent).append("    return true;\n")
							.append(indent).append("}\n").append(indent);
				} else {
					body.append(armChain).append("();\n").append(indent);
				}
				body.append("if (!").append(matched).append(") {\n");
				for (int i = 0; i < restore.length; i++) {
					body.append(indent).append("    v").append(restore[i]).append(" = lgs")
							.append(id).append('[').append(i).append("];\n");
				}
				for (int col : lg.resetColumns()) {
					body.append(indent).append("    v").append(col).append(" = -1L;\n");
				}
				body.append(next(next, indent + "    ")).append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lf) {
				// The frame id is the list size before the add, so ids run 0, 1, 2… in emission
				// order. They must stay unique because they name the generated lfjN variables.
				final int frameId = lexicalFrames.size();
				lexicalFrames.add(lf);
				final String prefix = "lfj" + frameId;
				StringBuilder rightCompatible = new StringBuilder();
				// A problem column is compatible when the saved left value is unbound (-1), the
				// right side left it unbound, or both agree. For example, saved 7 with right 7 or
				// -1 passes, and saved 7 with right 9 drops the row. An empty problemCols gives an
				// empty condition string.
				for (int i = 0; i < lf.problemCols.length; i++) {
					if (i > 0) {
						rightCompatible.append(" && ");
					}
					rightCompatible.append('(').append(prefix).append('s').append(i).append(" == -1L || v")
							.append(lf.problemCols[i]).append(" == -1L || v").append(lf.problemCols[i])
							.append(" == ").append(prefix).append('s').append(i).append(')');
				}
				StringBuilder rightTerminal = new StringBuilder();
				// The right terminal sets the Exists flag before the compatibility test. A right
				// row that clashes on a problem column therefore still counts as a match: it is
				// dropped, and the left row is not emitted in its unmatched form either.
				rightTerminal.append(prefix).append("Exists = true;\n").append("%I%").append("if (")
						.append(rightCompatible).append(") {\n");
				for (int i = 0; i < lf.problemCols.length; i++) {
					rightTerminal.append("%I%").append("    v").append(lf.problemCols[i]).append(" = ")
							.append(prefix).append('s').append(i).append(";\n");
				}
				rightTerminal.append("%I%").append("    ").append(next).append('\n')
						.append("%I%").append('}');
				final String rightChain = emitPipeline(lf.right, rightTerminal.toString(), booleanMode);
				StringBuilder leftTerminal = new StringBuilder();
				// Runs once per left row. It clears Exists and the problem columns so the right
				// chain binds them fresh, rather than inheriting values from the previous left
				// row.
				leftTerminal.append(prefix).append("Exists = false;\n");
				for (int col : lf.problemCols) {
					leftTerminal.append("%I%").append('v').append(col).append(" = -1L;\n");
				}
				if (booleanMode) {
					leftTerminal.append("%I%").append("if (").append(rightChain).append("()) {")
							.append(" return true; }\n");
				} else {
					leftTerminal.append("%I%").append(rightChain).append("();\n");
				}
				// With no right match, the reset columns go back to -1 and the saved
				// problem-column values are put back before continuing with next.
				leftTerminal.append("%I%").append("if (!").append(prefix).append("Exists) {\n");
				for (int col : lf.resetColumns()) {
					leftTerminal.append("%I%").append("    v").append(col).append(" = -1L;\n");
				}
				for (int i = 0; i < lf.problemCols.length; i++) {
					leftTerminal.append("%I%").append("    v").append(lf.problemCols[i]).append(" = ")
							.append(prefix).append('s').append(i).append(";\n");
				}
				leftTerminal.append("%I%").append("    ").append(next).append('\n')
						.append("%I%").append('}');
				final String leftChain = emitPipeline(lf.left, leftTerminal.toString(), booleanMode);
				// Saves each problem column into lfjNsI and clears it to -1 before the left chain
				// runs, then restores it afterwards. The columns the outer pipeline sees are
				// therefore the same before and after this node.
				for (int i = 0; i < lf.problemCols.length; i++) {
					body.append(indent).append(prefix).append('s').append(i).append(" = v")
							.append(lf.problemCols[i]).append(";\n");
					body.append(indent).append('v').append(lf.problemCols[i]).append(" = -1L;\n");
				}
				if (booleanMode) {
					body.append(indent).append("boolean accepted = ").append(leftChain).append("();\n");
				} else {
					body.append(indent).append(leftChain).append("();\n");
				}
				for (int i = 0; i < lf.problemCols.length; i++) {
					body.append(indent).append('v').append(lf.problemCols[i]).append(" = ")
							.append(prefix).append('s').append(i).append(";\n");
				}
				if (booleanMode) {
					body.append(indent).append("if (accepted) { return true; }\n");
				}
			} else if (n instanceof LmdbNativeKernelIr.Exists ex) {
				/* EXISTS / NOT EXISTS: a boolean sub-pipeline that returns at its first row */
				final String probe = emitPipeline(ex.pipeline, "if (true) { return true; }", true);
				body.append(indent).append("if (").append(ex.negated ? "!" : "").append(probe)
						.append("()) {\n").append(next(next, indent + "    ")).append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.HashBuild hb) {
				/* fill the table from the build pipeline, then continue with the next node */
				final StringBuilder insert = new StringBuilder();
				for (int i = 0; i < hb.keyCols.length; i++) {
					insert.append("tk").append(hb.tableId).append('[').append(i).append("] = v")
							.append(hb.keyCols[i]).append("; ");
				}
				for (int i = 0; i < hb.payloadCols.length; i++) {
					insert.append("tp").append(hb.tableId).append('[').append(i).append("] = v")
							.append(hb.payloadCols[i]).append("; ");
				}
				insert.append('t').append(hb.tableId).append(".add(tk").append(hb.tableId).append(", tp")
						.append(hb.tableId).append(");");
				// The depth is raised only while the build pipeline is emitted. The finally block
				// restores it even when emitPipeline throws, so later nodes see the outer depth.
				synchronousPipelineDepth++;
				final String build;
				try {
					build = emitPipeline(hb.pipeline, insert.toString(), false);
				} finally {
					synchronousPipelineDepth--;
				}
				// The table is allocated before the build chain runs, with key and payload widths
				// and the maxRows bound taken from the node. The build chain then runs to
				// completion before next.
				body.append(indent).append('t').append(hb.tableId).append(" = new KernelRuntime.LongRowMap(")
						.append(hb.keyCols.length).append(", ").append(hb.payloadCols.length).append(", ")
						.append(hb.maxRows).append(");\n");
				body.append(indent).append(build).append("();\n").append(next(next, indent));
			} else if (n instanceof LmdbNativeKernelIr.HashProbe hp) {
				for (int i = 0; i < hp.keys.length; i++) {
					body.append(indent).append("tk").append(hp.tableId).append('[').append(i).append("] = ")
							.append(hp.keys[i].token()).append(";\n");
				}
				// lookup gives the first matching entry, and next(m) gives the following one. A
				// negative value ends the chain, and an absent key never enters the loop.
				body.append(indent).append("int m = t").append(hp.tableId).append(".lookup(tk").append(hp.tableId)
						.append(");\n");
				body.append(indent).append("while (m >= 0) {\n");
				body.append(indent).append("    if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				for (int i = 0; i < hp.dstCols.length; i++) {
					body.append(indent).append("    v").append(hp.dstCols[i]).append(" = t").append(hp.tableId)
							.append(".payload(m, ").append(i).append(");\n");
				}
				body.append(next(next, indent + "    "));
				body.append(indent).append("    m = t").append(hp.tableId).append(".next(m);\n");
				body.append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.Union u) {
				/* Reset the union's columns before each branch. In boolean mode the first
				 * accepting branch returns. */
				final int[] reset = u.resetColumns();
				// Each branch starts with the union's columns at -1, so values bound by an earlier
				// branch do not leak into the next one.
				for (final List<LmdbNativeKernelIr.Node> branch : u.branches) {
					for (final int r : reset) {
						body.append(indent).append('v').append(r).append(" = -1L;\n");
					}
					final String terminal = next;
					final String chain = emitPipeline(branch, terminal, booleanMode);
					// In boolean mode the first accepting branch returns true and the later
					// branches do not run.
					if (booleanMode) {
						body.append(indent).append("if (").append(chain).append("()) {\n").append(indent)
								.append("    return true;\n").append(indent).append("}\n");
					} else {
						body.append(indent).append(chain).append("();\n");
					}
				}
			} else if (n instanceof LmdbNativeKernelIr.BindAlias ba) {
				body.append(indent).append('v').append(ba.dstCol).append(" = ")
						.append(ba.source.token()).append(";\n").append(next(next, indent));
			} else if (n instanceof LmdbNativeKernelIr.BindHook bh) {
				// More than two arguments go through setBindInput per index and computeBindRow. Up
				// to two use computeBind directly.
				if (bh.args.length > 2) {
					for (int i = 0; i < bh.args.length; i++) {
						body.append(indent).append("hooks.setBindInput(").append(bh.bindId).append(", ")
								.append(i).append(", ").append(bh.args[i].token()).append(");\n");
					}
					body.append(indent).append("workCounters.recordBind();\n");
					body.append(indent).append('v').append(bh.dstCol)
							.append(" = hooks.computeBindRow(").append(bh.bindId)
							.append(");\n").append(next(next, indent));
					return;
				}
				/* up to two arguments use the fixed-arity call; missing ones are passed as -1L */
				final String[] argTok = {
						"-1L", "-1L"
				};
				for (int i = 0; i < bh.args.length; i++) {
					argTok[i] = bh.args[i].token();
				}
				body.append(indent).append("workCounters.recordBind();\n");
				body.append(indent).append('v').append(bh.dstCol).append(" = hooks.computeBind(")
						.append(bh.bindId).append(", ").append(argTok[0]).append(", ").append(argTok[1])
						.append(");\n").append(next(next, indent));
			} else if (n instanceof LmdbNativeKernelIr.PathExpand p) {
				emitPathExpand(body, p, next, indent);
			} else {
				// Any node type not listed here stops emission with an exception rather than being
				// skipped.
				throw new IllegalStateException("unknown IR node " + n.getClass().getSimpleName());
			}
		}
	}

}
