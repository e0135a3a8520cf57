// Stands in for the platform: data mutexes keyed by entity, operation and pk.
package kd.bos.form.operate;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.standin.StandInDb;

/** A held mutex is a bos_datalock row, written on its own transaction; a second require of the same key is refused. */
public class MutexHelper {

    private MutexHelper() {
    }

    public static boolean require(String entityNumber, Object pk, String operationKey, boolean strict,
            StringBuilder msg) {
        String objectId = String.valueOf(pk);
        synchronized (MutexHelper.class) {
            List<Map<String, Object>> held = StandInDb.query("select fuser from t_bos_datalock"
                    + " where fentitykey = ? and foperationkey = ? and fobjectid = ?", entityNumber, operationKey, objectId);
            if (!held.isEmpty()) {
                msg.append(String.format("%s %s is locked for %s by user %s.", entityNumber, objectId, operationKey,
                        held.get(0).get("fuser")));
                return false;
            }
            write("insert into t_bos_datalock (fid, fobjectid, fentitykey, foperationkey, fuser) values (?, ?, ?, ?, ?)",
                    ID.genLongId(), objectId, entityNumber, operationKey, RequestContext.get().getCurrUserId());
            return true;
        }
    }

    public static boolean require(MutexLockInfo info, StringBuilder msg) {
        return require(info.getEntityNumber(), info.getDataObjId(), info.getOperationKey(), info.isStrict(), msg);
    }

    /** True when a held mutex was released. */
    public static boolean release(String entityNumber, String operationKey, String pk) {
        synchronized (MutexHelper.class) {
            return write("delete from t_bos_datalock where fentitykey = ? and foperationkey = ? and fobjectid = ?",
                    entityNumber, operationKey, pk) > 0;
        }
    }

    private static int write(String sql, Object... params) {
        try (TXHandle tx = TX.requiresNew()) {
            return StandInDb.update(sql, params);
        }
    }
}
