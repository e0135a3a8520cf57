// Stands in for the platform: an AlgoX session that runs its pending work at commit.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;

/** Runs in the caller's thread, so the work sees the caller's transaction. */
class XSession implements JobSession {

    private final String name;
    private final List<XNode> pendingNodes = new ArrayList<>();
    private final List<DataSetOutput> pendingOutputs = new ArrayList<>();
    private final Map<String, DataSet> results = new HashMap<>();

    XSession(String name) {
        this.name = name;
    }

    /** Several inputs are one set: their rows are appended by column position. */
    @Override
    public DataSetX fromInput(DataSetInput... inputs) {
        if (inputs.length == 0) {
            throw new IllegalArgumentException("AlgoX: no input");
        }
        return new XNode(this, new XNode[0], in -> {
            DataSet all = inputs[0].getDataSet();
            for (int i = 1; i < inputs.length; i++) {
                all = all.union(inputs[i].getDataSet());
            }
            return all;
        }, inputs[0].getRowMeta());
    }

    void addOutput(XNode node, DataSetOutput output) {
        pendingNodes.add(node);
        pendingOutputs.add(output);
    }

    @Override
    public void commit(long timeout, TimeUnit unit) {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        for (int i = 0; i < pendingNodes.size(); i++) {
            results.put(pendingOutputs.get(i).getId(), pendingNodes.get(i).evaluate(deadline));
        }
        pendingNodes.clear();
        pendingOutputs.clear();
    }

    void checkDeadline(long deadline) {
        if (System.nanoTime() > deadline) {
            throw new IllegalStateException("AlgoX job " + name + " timed out");
        }
    }

    @Override
    public DataSet readDataSet(String outputId) {
        DataSet dataSet = results.get(outputId);
        if (dataSet == null) {
            throw new IllegalArgumentException("AlgoX job " + name + " has no committed output " + outputId);
        }
        return dataSet;
    }
}
