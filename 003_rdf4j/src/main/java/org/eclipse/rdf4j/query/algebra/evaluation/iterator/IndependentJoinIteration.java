/*
 * Joins each row of a left evaluation step with rows of a right step that does not depend on it.
 * The right side is evaluated once, on the first left row, buffered into a list, and replayed for
 * every later left row. getNextElement loops by draining the current replay, emitting merged rows
 * only for compatible pairs, then advancing the left iteration. Closing closes the left iteration.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import java.util.Iterator;
import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.Iterations;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

public final class IndependentJoinIteration extends LookAheadIteration<BindingSet> {

    private final CloseableIteration<BindingSet> leftArg;
    private final QueryEvaluationStep right;
    private final BindingSet bindings;

    private List<BindingSet> rightArg;
    private Iterator<BindingSet> rightRows;
    private BindingSet leftRow;
    private boolean rightInitialized;

    public IndependentJoinIteration(QueryEvaluationStep left, QueryEvaluationStep right, BindingSet bindings)
            throws QueryEvaluationException {
        this.leftArg = left.evaluate(bindings);
        this.right = right;
        this.bindings = bindings;
        // Starts empty so the first call goes straight to pulling a left row; leftRow stays unset
        // until then.
        this.rightRows = List.<BindingSet>of().iterator();
    }

    @Override
    protected BindingSet getNextElement() throws QueryEvaluationException {
        while (true) {
            if (rightRows.hasNext()) {
                BindingSet rightRow = rightRows.next();
                if (leftRow.isCompatible(rightRow)) {
                    return merge(leftRow, rightRow);
                }
                continue;
            }

            if (!leftArg.hasNext()) {
                // Returning null tells LookAheadIteration the join is finished; with an empty left
                // side this happens at once and the right side is never evaluated.
                return null;
            }

            leftRow = leftArg.next();
            initializeRight();
            rightRows = rightArg.iterator();
        }
    }

    // The right side does not depend on the left rows, so it is evaluated once and reused for every left row.
    private void initializeRight() {
        if (rightInitialized) {
            return;
        }

        try {
            rightArg = Iterations.asList(right.evaluate(bindings));
            rightInitialized = true;
        } catch (RuntimeException | Error e) {
            try {
                close();
            } catch (RuntimeException closeException) {
                e.addSuppressed(closeException);
            }
            throw e;
        }
    }

    private static BindingSet merge(BindingSet left, BindingSet right) {
        QueryBindingSet result = new QueryBindingSet(left);
        for (Binding binding : right) {
            // A name bound on both sides keeps the left binding; after the isCompatible check both
            // values agree anyway.
            if (!result.hasBinding(binding.getName())) {
                result.addBinding(binding);
            }
        }
        return result;
    }

    @Override
    protected void handleClose() throws QueryEvaluationException {
        leftArg.close();
    }
}
