/*
 * Exercises MemoryStore through its connections: transaction visibility, rollback, reads and
 * clears by context, namespaces, query evaluation and explain, change listeners, inferred
 * statements, isolation levels and conflicts, and the rules for closed connections and shutdown.
 * setUp gives each test a freshly initialized store and tearDown shuts it down, while each test
 * closes its own connections, mostly with try-with-resources. One test drives a MemorySailStore's
 * forked SailSource directly, and another builds its own slowed store subclass. A, B and P are the
 * shared terms, and G1 and G2 are the named contexts.
 */
package org.eclipse.rdf4j.sail.memory;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.Iterations;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.sail.NotifyingSailConnection;
import org.eclipse.rdf4j.sail.SailConflictException;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.SailConnectionListener;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailSink;
import org.eclipse.rdf4j.sail.base.SailSource;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MemoryStoreTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();
	private static final IRI A = VF.createIRI("urn:a");
	private static final IRI B = VF.createIRI("urn:b");
	private static final IRI P = VF.createIRI("urn:p");
	private static final IRI G1 = VF.createIRI("urn:g1");
	private static final IRI G2 = VF.createIRI("urn:g2");

	private MemoryStore store;

	@BeforeEach
	void setUp() {
		// The store must be initialized before it hands out connections.
		store = new MemoryStore();
		store.init();
	}

	@AfterEach
	void tearDown() {
		store.shutDown();
	}

	@Test
	void changesAreSeenByTheirTransactionBeforeCommitAndByOthersAfter() {
		try (SailConnection writer = store.getConnection(); SailConnection reader = store.getConnection()) {
			writer.begin();
			writer.addStatement(A, P, B);
			// The writer sees its own uncommitted addition; the reader sees it only after the
			// commit.
			assertThat(writer.hasStatement(A, P, B, false)).isTrue();
			assertThat(reader.hasStatement(A, P, B, false)).isFalse();
			writer.commit();
			assertThat(reader.hasStatement(A, P, B, false)).isTrue();
		}
	}

	@Test
	void rollbackDropsTheChanges() {
		try (SailConnection conn = store.getConnection()) {
			conn.begin();
			conn.addStatement(A, P, B);
			conn.setNamespace("ex", "urn:");
			// Rollback discards the namespace change together with the statement.
			conn.rollback();
			assertThat(conn.size()).isZero();
			assertThat(conn.getNamespace("ex")).isNull();
		}
	}

	@Test
	void statementsAreReadAndClearedByContext() {
		try (SailConnection conn = store.getConnection()) {
			conn.begin();
			conn.addStatement(A, P, B);
			// One statement is stored per context given, so this adds two and the store holds 3:
			// one in the default graph, one in G1 and one in G2.
			conn.addStatement(A, P, B, G1, G2);
			conn.commit();
			assertThat(conn.size()).isEqualTo(3);
			assertThat(conn.size(G1)).isEqualTo(1);
			// The cast passes a single null context, which selects only the default graph.
			assertThat(conn.size((Resource) null)).isEqualTo(1);
			// getContextIDs lists only named contexts, so the default graph is absent even though
			// it holds a statement.
			assertThat(contexts(conn)).containsExactlyInAnyOrder(G1, G2);

			conn.begin();
			conn.clear(G1);
			// The clear is visible inside the same transaction before commit.
			assertThat(contexts(conn)).containsExactly(G2);
			// The null context limits the removal to the default-graph copy, leaving the G2
			// statement.
			conn.removeStatements(A, P, B, (Resource) null);
			conn.commit();
			assertThat(Iterations.asList(conn.getStatements(null, null, null, false)))
					.extracting(Statement::getContext)
					.containsExactly(G2);
		}
	}

	@Test
	void namespacesAreSetRemovedAndClearedInTransactions() {
		try (SailConnection conn = store.getConnection()) {
			conn.begin();
			conn.setNamespace("ex", "urn:ex#");
			conn.setNamespace("foaf", "http://xmlns.com/foaf/0.1/");
			// foaf is added and removed in one transaction, so only "ex" is committed.
			conn.removeNamespace("foaf");
			assertThat(conn.getNamespace("ex")).isEqualTo("urn:ex#");
			conn.commit();
			assertThat(Iterations.asList(conn.getNamespaces())).extracting(Namespace::getPrefix)
					.containsExactly("ex");

			conn.begin();
			// Clearing and then setting in one transaction leaves only "dc".
			conn.clearNamespaces();
			conn.setNamespace("dc", "http://purl.org/dc/terms/");
			conn.commit();
			assertThat(conn.getNamespace("ex")).isNull();
			assertThat(conn.getNamespace("dc")).isEqualTo("http://purl.org/dc/terms/");
		}
	}

	@Test
	void queryTreeEvaluatesOverTheCommittedData() {
		try (SailConnection conn = store.getConnection()) {
			conn.begin();
			conn.addStatement(A, P, B);
			conn.addStatement(B, P, A);
			conn.commit();
			// Only the subject is free: predicate P and object A are fixed, so of the two
			// statements only B P A matches and s is bound to B.
			StatementPattern pattern = new StatementPattern(new Var("s"), Var.of("p", P), Var.of("o", A));
			List<BindingSet> results = new ArrayList<>();
			try (CloseableIteration<? extends BindingSet> it = conn.evaluate(pattern, null,
					EmptyBindingSet.getInstance(), false)) {
				it.forEachRemaining(results::add);
			}
			assertThat(results).extracting(bs -> bs.getValue("s")).containsExactly(B);
		}
	}

	@Test
	void explainRunsTheOptimizedPlan() {
		try (SailConnection conn = store.getConnection()) {
			conn.begin();
			conn.addStatement(A, P, B);
			conn.commit();
			StatementPattern pattern = new StatementPattern(new Var("s"), Var.of("p", P), new Var("o"));
			Explanation explanation = conn.explain(Explanation.Level.Executed, pattern, null,
					EmptyBindingSet.getInstance(), false, 0);
			assertThat(explanation.toString()).contains("StatementPattern");
			// The test requires explain to leave the caller's pattern without a parent.
			assertThat(pattern.getParentNode()).as("the caller's tree is left alone").isNull();
		}
	}

	@Test
	void laterChangesOfATransactionOverrideEarlierOnesAndAreReported() {
		List<String> events = new ArrayList<>();
		// Each store-level event is recorded as "sail:" followed by whether statements were added
		// and whether any were removed, for example "sail:truefalse" for the first commit.
		store.addSailChangedListener(event -> events.add("sail:" + event.statementsAdded()
				+ event.statementsRemoved()));
		try (NotifyingSailConnection conn = store.getConnection()) {
			conn.begin();
			conn.addStatement(A, P, B);
			conn.commit();
			// Registered after the first commit, so it reports only the second transaction, one
			// event per change in call order.
			conn.addConnectionListener(new SailConnectionListener() {
				@Override
				public void statementAdded(Statement st) {
					events.add("+" + st.getSubject());
				}

				@Override
				public void statementRemoved(Statement st) {
					events.add("-" + st.getSubject());
				}
			});
			conn.begin();
			conn.removeStatements(A, P, B);
			conn.addStatement(A, P, B);
			conn.addStatement(B, P, A);
			// Later calls win: A P B is removed and re-added so it stays, while B P A is added and
			// then removed so it is gone, leaving size 1.
			conn.removeStatements(B, null, null);
			assertThat(conn.hasStatement(A, P, B, false)).isTrue();
			assertThat(conn.hasStatement(B, P, A, false)).isFalse();
			conn.commit();
			assertThat(conn.size()).isEqualTo(1);
		}
		// The final "sail:truetrue" comes after the four per-change events and reports both
		// additions and removals.
		assertThat(events).containsExactly("sail:truefalse", "-urn:a", "+urn:a", "+urn:b", "-urn:b",
				"sail:truetrue");
	}

	@Test
	void inferredStatementsAreReadOnlyWhenAskedFor() {
		// The cast gives access to addInferredStatement.
		try (SailSourceConnection conn = (SailSourceConnection) store.getConnection()) {
			conn.begin();
			conn.addInferredStatement(A, P, B);
			conn.commit();
			assertThat(conn.hasStatement(A, P, B, false)).isFalse();
			assertThat(conn.hasStatement(A, P, B, true)).isTrue();
			// Inferred statements appear only when includeInferred is true, and size counts none
			// of them.
			assertThat(conn.size()).isZero();
		}
	}

	@Test
	void snapshotReadsKeepTheirStateWhileReadCommittedSeesNewCommits() {
		try (SailConnection snapshot = store.getConnection(); SailConnection committed = store.getConnection();
				SailConnection writer = store.getConnection()) {
			snapshot.begin(IsolationLevels.SNAPSHOT);
			committed.begin(IsolationLevels.READ_COMMITTED);
			// The snapshot reads once before the writer commits and keeps showing zero afterwards,
			// while READ_COMMITTED picks up the new statement.
			assertThat(snapshot.size()).isZero();
			writer.begin();
			writer.addStatement(A, P, B);
			writer.commit();
			assertThat(snapshot.size()).isZero();
			assertThat(committed.size()).isEqualTo(1);
			snapshot.commit();
			committed.commit();
		}
	}

	@Test
	void serializableTransactionConflictsWithACommitAfterItsRead() {
		try (SailConnection first = store.getConnection(); SailConnection second = store.getConnection()) {
			first.begin(IsolationLevels.SERIALIZABLE);
			// The read recorded here is what the later commit by second conflicts with.
			assertThat(first.hasStatement(A, P, B, false)).isFalse();
			first.addStatement(A, P, B);
			second.begin(IsolationLevels.SERIALIZABLE);
			second.addStatement(B, P, A);
			second.commit();
			// The failed commit leaves first's transaction open, so it is rolled back explicitly.
			assertThatThrownBy(first::commit).isInstanceOf(SailConflictException.class);
			first.rollback();
			// Only second's statement B P A was stored.
			assertThat(second.size()).isEqualTo(1);
		}
	}

	@Test
	void serializableBranchKeepsItsConflictOnceItsReadStateIsLetGoBeforePrepare() {
		MemorySailStore sailStore = new MemorySailStore(VF);
		SailSource branch = sailStore.getExplicitSailSource().fork();
		// Opens and at once closes a SERIALIZABLE dataset on the branch, so the branch has read
		// state before the other sink flushes.
		branch.dataset(IsolationLevels.SERIALIZABLE).close();
		try (SailSink other = sailStore.getExplicitSailSource().sink(IsolationLevels.SERIALIZABLE)) {
			other.approve(B, P, A, null);
			other.flush();
		}
		try (SailSink sink = branch.sink(IsolationLevels.SERIALIZABLE)) {
			sink.approve(A, P, B, null);
			sink.flush();
		}
		// Lets go of the branch's idle read state before prepare; the conflict must still be
		// reported.
		branch.retireIdleSnapshot();
		assertThatThrownBy(branch::prepare).isInstanceOf(SailConflictException.class);
	}

	@Test
	void writesNeedAnOpenConnectionInATransaction() {
		SailConnection conn = store.getConnection();
		// Writing without begin fails with SailException.
		assertThatThrownBy(() -> conn.addStatement(A, P, B)).isInstanceOf(SailException.class);
		conn.begin();
		conn.addStatement(A, P, B);
		// Closing with a transaction still open; the other connection then sees zero statements,
		// so the addition is not kept.
		conn.close();
		assertThatThrownBy(conn::size).isInstanceOf(SailException.class);
		try (SailConnection other = store.getConnection()) {
			assertThat(other.size()).as("closing rolls back").isZero();
		}
	}

	@Test
	void aConnectionRequestedWhileTheStoreShutsDownIsClosedWithIt() throws Exception {
		CountDownLatch created = new CountDownLatch(1);
		CountDownLatch proceed = new CountDownLatch(1);
		// Blocks each getConnectionInternal after the connection exists until proceed is released,
		// and signals created once it is there.
		MemoryStore slow = new MemoryStore() {
			@Override
			protected NotifyingSailConnection getConnectionInternal() throws SailException {
				NotifyingSailConnection conn = super.getConnectionInternal();
				created.countDown();
				try {
					proceed.await();
				} catch (InterruptedException e) {
					throw new SailException(e);
				}
				return conn;
			}
		};
		slow.init();
		CompletableFuture<NotifyingSailConnection> requested = CompletableFuture.supplyAsync(slow::getConnection);
		created.await();
		Thread shutDown = new Thread(slow::shutDown);
		shutDown.start();
		// Spins until the shutDown thread waits on a monitor or has ended, so shutdown has started
		// before the pending getConnection is allowed to return.
		while (shutDown.isAlive() && shutDown.getState() != Thread.State.BLOCKED) {
			Thread.onSpinWait();
		}
		proceed.countDown();
		shutDown.join();
		// The connection handed out during shutdown must come back already closed.
		assertThat(requested.get().isOpen()).isFalse();
	}

	private static List<Resource> contexts(SailConnection conn) {
		return Iterations.asList(conn.getContextIDs());
	}
}
