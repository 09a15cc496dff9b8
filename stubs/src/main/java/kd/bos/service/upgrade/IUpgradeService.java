// Stand-in for the host platform: a service the upgrade runs before and after an upgrade SQL script.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
