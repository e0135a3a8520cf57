// Stands in for the platform: how a DataSet join keeps unmatched rows.
package kd.bos.algo;

public enum JoinType {
    INNER,
    LEFT
}
