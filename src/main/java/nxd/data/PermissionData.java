/*
 * A permission set kept as bits indexed by the AdminLoginData type codes. addAdmin sets bit 20 and
 * addReport sets bit 21, and nothing here clears them.
 */
package nxd.data;

import java.util.BitSet;

/**
 *  Permission Data
 */
public class PermissionData extends FirstData {

    /**
     * Data
     */
    public BitSet bsPermission = new BitSet();

    private void addPermission(int permission) {
        bsPermission.set(permission);
        return;
    }

    public void addAdmin() {
        addPermission(AdminLoginData.TYPE_ADMIN);
        return;
    }

    public void addReport() {
        addPermission(AdminLoginData.TYPE_REPORT);
        return;
    }

}
