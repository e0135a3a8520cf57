/*
 * Exercises FormulaExec.exec on one fixed row: a well-formed if(condition,a,b) returns field or
 * value a or b by the condition, and any other text gives null. The row holds two dates a day
 * apart (due before biz), a null field and the text "A".
 */
package kd.mmc.mds.common.setoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.algo.ArrayRow;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** The if(condition,a,b) evaluator of the field mappings. */
class FormulaExecTest {

    private static final Date D1 = Timestamp.valueOf("2031-03-08 00:00:00");
    private static final Date D2 = Timestamp.valueOf("2031-03-09 00:00:00");
    /**
     * "none" is null and is compared with '' as empty text.
     */
    private static final Row ROW = new ArrayRow(new RowMeta(new Field[] {new Field("due", DataType.TimestampType),
            new Field("biz", DataType.TimestampType), new Field("none", DataType.TimestampType),
            new Field("st", DataType.StringType)}), new Object[] {D1, D2, null, "A"});

    @Test
    void comparesFieldsEmptyTextAndToday() {
        // due<biz holds, so biz (D2); the next line shows that case and spaces in the keyword and
        // operators don't matter.
        assertEquals(D2, FormulaExec.exec("if(due<biz,biz,due)", ROW));
        assertEquals(D2, FormulaExec.exec("IF( due >= biz , due , biz )", ROW));
        assertEquals(D1, FormulaExec.exec("if(due<=due,due,biz)", ROW));
        // st!='' holds, so "none" is returned, and its null comes back as empty text.
        assertEquals("", FormulaExec.exec("if(st!='',none,st)", ROW));
        // none='' holds, so now() is returned as today at midnight in the default zone, compared
        // by milliseconds.
        assertEquals(java.sql.Date.valueOf(LocalDate.now()).getTime(),
                ((Date) FormulaExec.exec("if(none='',now(),due)", ROW)).getTime());
        assertEquals("A", FormulaExec.exec("if(due>now(),st,'')", ROW));
    }

    @Test
    void joinsConditionsWithAndOr() {
        // With && both sides must hold; in the next line due>biz fails, so biz.
        assertEquals(D1, FormulaExec.exec("if(none=''&&due<biz,due,biz)", ROW));
        assertEquals(D2, FormulaExec.exec("if(none=''&&due>biz,due,biz)", ROW));
        // With || one true side is enough: st=st holds although due>biz does not.
        assertEquals(D1, FormulaExec.exec("if(due>biz||st=st,due,biz)", ROW));
        assertEquals(D2, FormulaExec.exec("if(due>biz||st!=st,due,biz)", ROW));
    }

    @Test
    void otherTextIsNoFormula() {
        // Text without the if form is not treated as a formula.
        assertFalse(FormulaExec.IsexecMode("due+biz"));
        // An if with only two arguments gives null, as does any other function name.
        assertNull(FormulaExec.exec("if(due<biz,biz)", ROW));
        assertNull(FormulaExec.exec("sum(due,biz,st)", ROW));
    }
}
