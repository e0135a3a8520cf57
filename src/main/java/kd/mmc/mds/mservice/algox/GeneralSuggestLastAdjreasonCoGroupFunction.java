/*
 * Copies a material's last adjustment reason onto its rows. For each group it scans the right rows
 * for the first one that is flagged and has non-blank text. That reason is then set on every left
 * row of the group.
 */
package kd.mmc.mds.mservice.algox;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * 上次调整原因：物料的建议行中最新一条标记了调整原因（adjreasonflag）且原因不为空的 adjreason。
 * The right rows come newest first; a material without one keeps its lastadjreason.
 */
public class GeneralSuggestLastAdjreasonCoGroupFunction extends CoGroupFunction {
    private RowMeta leftMeta;

    public GeneralSuggestLastAdjreasonCoGroupFunction(RowMeta leftMeta, RowMeta rightMeta) {
        this.leftMeta = leftMeta;
    }

    @Override
    public void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector) {
        // null means no right row qualified, so the left rows pass through unchanged.
        String reason = null;
        for (RowX entry : right) {
            String text = entry.getString("adjreason");
            // A reason that is empty or only whitespace is skipped, and the scan moves on to the
            // next right row.
            if (Target4TimeHandlerReduceGroupFunction.isTrue(entry.get("adjreasonflag")) && text != null && !text.trim().isEmpty()) {
                reason = text;
                // The loop stops at the first match, so later rows cannot replace it.
                break;
            }
        }
        for (RowX row : left) {
            RowX newRow = row.copy();
            // A group with no right rows, or no qualifying one, never reaches this set.
            if (reason != null) {
                newRow.set("lastadjreason", reason);
            }
            collector.collect(newRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return leftMeta;
    }
}
