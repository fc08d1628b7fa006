package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;

@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

	// == state ==============================================================================

	private final boolean telemetry;
	private KernelContext context;

	private final List<LmdbNativeKernelIr.Node> filterSites = new ArrayList<>();
	/**
	 * Counters are parallel to filterSites and indexed by site position; the same holds for each
	 * site list and its arrays below.
	 */
	private long[] rfTest, rfAccept;

	// Factorized top-level emission: candidate rows considered/rejected.
	private long factorCandidates, factorRejected;

	private final List<LmdbNativeKernelIr.FilterInConstants> sipFilterSites = new ArrayList<>();
	private long[] sipTest, sipReject;

	private final List<LmdbNativeKernelIr.EnumerateDomain> sipDrivenSites = new ArrayList<>();
	private long[] sipDriven;

	private final List<LmdbNativeKernelIr.EnumerateAdjKeys> implicitSipDrivenSites = new ArrayList<>();
	private long[] implicitSipDriven;
	private final List<LmdbNativeKernelIr.Node> sipBatchProbeSites = new ArrayList<>();
	private long[] sipBatchTests;
	private long[] sipBatchRejects;

	/** Publishes per-site selectivity observations. */
	private void fireCloseTelemetry() {
		// Nothing is published when telemetry is off or no context was set.
		if (telemetry && context != null) {
			for (int i = 0; i < sipFilterSites.size(); i++) {
				LmdbNativeKernelIr.FilterInConstants ni = sipFilterSites.get(i);
				LmdbFusedKernelRuntime.recordSipBatch(ni.domain,
						ni.consumer == null ? "exact-membership" : ni.consumer, sipTest[i], sipReject[i]);
			}
			for (int i = 0; i < sipDrivenSites.size(); i++) {
				LmdbNativeKernelIr.EnumerateDomain ni = sipDrivenSites.get(i);
				LmdbFusedKernelRuntime.recordDomainDriven(ni.domain,
						ni.consumer == null ? "domain-driven" : ni.consumer, sipDriven[i]);
			}
			for (int i = 0; i < implicitSipDrivenSites.size(); i++) {
				LmdbNativeKernelIr.EnumerateAdjKeys ni = implicitSipDrivenSites.get(i);
				LmdbFusedKernelRuntime.recordImplicitDomainDriven("adjacency-key-domain[a=" + ni.adjacency + "]",
						"physical adjacency key cursor", ni.sipConsumer == null ? "domain-driven probe" : ni.sipConsumer,
						"ADJACENCY_KEY_DOMAIN", true, Long.MAX_VALUE, implicitSipDriven[i]);
			}
			for (int i = 0; i < sipBatchProbeSites.size(); i++) {
				LmdbNativeKernelIr.Node node = sipBatchProbeSites.get(i);
				// Entries here must be SipDomainProbe or SipKeyProbe; any other node type fails
				// the cast below.
				if (node instanceof LmdbNativeKernelIr.SipDomainProbe) {
					LmdbNativeKernelIr.SipDomainProbe domain = (LmdbNativeKernelIr.SipDomainProbe) node;
					LmdbFusedKernelRuntime.recordSipBatch(domain.domain,
							"BatchProbe(adjacency=" + domain.probeAdjacency + ")", sipBatchTests[i],
							sipBatchRejects[i]);
				} else {
					LmdbNativeKernelIr.SipKeyProbe key = (LmdbNativeKernelIr.SipKeyProbe) node;
					LmdbFusedKernelRuntime.recordImplicitSip("adjacency-key-batch[a=" + key.domainAdjacency + "]",
							"physical adjacency key cursor",
							"BatchProbe(adjacency=" + key.probeAdjacency + ")",
							"ADJACENCY_BATCH_SEMIJOIN", true, Long.MAX_VALUE, sipBatchTests[i],
							sipBatchRejects[i]);
				}
			}
			for (int i = 0; i < filterSites.size(); i++) {
				LmdbNativeKernelIr.Node site = filterSites.get(i);
				// A negative stage means unset, so the site's list position stands in; original
				// then falls back to selected.
				int selected = site.selectedFilterStage >= 0 ? site.selectedFilterStage : i;
				int original = site.originalFilterStage >= 0 ? site.originalFilterStage : selected;
				LmdbFusedKernelRuntime.observeGeneratedFilter(filterKey(site), filterLabel(site), original,
						selected, rfTest[i], rfAccept[i], 0L, rfTest[i] - rfAccept[i]);
			}
			// The factorized level is reported only when generated filter sites exist.
			if (!filterSites.isEmpty()) {
				LmdbFusedKernelRuntime.recordFactorizedLevel(0L, 0L, factorCandidates,
						factorCandidates - factorRejected, factorRejected, 0L, factorCandidates, 0L);
			}
		}
	}

	private static int filterKey(LmdbNativeKernelIr.Node filter) {
		StringBuilder sb = new StringBuilder(); filter.key(sb);
		// 32-bit FNV-1a over the key's UTF-16 chars; multiplication wraps on overflow, so equal
		// key text always yields the same int.
		int h = 0x811c9dc5; for (int i = 0; i < sb.length(); i++) { h ^= sb.charAt(i); h *= 0x01000193; } return h;
	}

	private static String filterLabel(LmdbNativeKernelIr.Node filter) {
		StringBuilder sb = new StringBuilder(); filter.key(sb);
		// Long labels are cut to 157 chars plus "...", so a label never exceeds 160 chars.
		return sb.length() <= 160 ? sb.toString() : sb.substring(0, 157) + "...";
	}
}
