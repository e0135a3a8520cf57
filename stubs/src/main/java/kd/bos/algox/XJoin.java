// Stands in for the platform: an AlgoX join, computed with the DataSet stand-in's join.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;

class XJoin implements JoinDataSetX {

    private final XNode left;
    private final XNode right;
    private final JoinType type;
    private final List<String[]> keys;

    XJoin(XNode left, XNode right, JoinType type, List<String[]> keys) {
        this.left = left;
        this.right = right;
        this.type = type;
        this.keys = keys;
    }

    @Override
    public JoinDataSetX on(String leftField, String rightField) {
        List<String[]> all = new ArrayList<>(keys);
        all.add(new String[] {leftField, rightField});
        return new XJoin(left, right, type, all);
    }

    @Override
    public DataSetX select(String[] fields) {
        return new XNode(left.session, new XNode[] {left, right}, in -> joined(in).select(fields).finish());
    }

    @Override
    public DataSetX select(String[] leftFields, String[] rightFields) {
        return new XNode(left.session, new XNode[] {left, right}, in -> joined(in).select(leftFields, rightFields).finish());
    }

    private JoinDataSet joined(DataSet[] in) {
        JoinDataSet join = in[0].join(in[1], type);
        for (String[] key : keys) {
            join = join.on(key[0], key[1]);
        }
        return join;
    }
}
