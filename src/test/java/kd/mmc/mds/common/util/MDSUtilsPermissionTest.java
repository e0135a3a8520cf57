/*
 * Checks that MDSUtils.checkPermission grants an item only when the current user holds it for that
 * form in the current org. The test uses a copied request context set to one user and one org.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.StandInDb;

class MDSUtilsPermissionTest {

    @Test
    void permissionIsGrantedOnlyForTheUsersItemInItsOrg() {
        RequestContext ctx = RequestContext.copyAndSet(RequestContext.get());
        ctx.setCurrUserId(7301L);
        ctx.setOrgId(7401L);
        try {
            String grant = "INSERT INTO t_perm_grant (fuserid, forgid, fappid, fformid, fpermitemid) VALUES (?, ?, ?, ?, ?)";
            StandInDb.update(grant, 7301L, 7401L, "mds", "mds_perm_a", "item1");
            // This grant is in another org and the next one is for another user, so neither
            // applies.
            StandInDb.update(grant, 7301L, 7402L, "mds", "mds_perm_b", "item1");
            StandInDb.update(grant, 7302L, 0L, "mds", "mds_perm_c", "item1");
            assertTrue(MDSUtils.checkPermission("mds", "mds_perm_a", "item1"));
            assertFalse(MDSUtils.checkPermission("mds", "mds_perm_a", "item2"));
            assertFalse(MDSUtils.checkPermission("mds", "mds_perm_b", "item1"));
            assertFalse(MDSUtils.checkPermission("mds", "mds_perm_c", "item1"));
        } finally {
            // Clears the context so this test's user and org do not reach later tests.
            RequestContext.set(null);
        }
    }
}
