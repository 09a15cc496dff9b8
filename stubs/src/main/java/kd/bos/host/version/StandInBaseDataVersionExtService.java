// Stand-in for the host platform: the versioning application's base-data extension; entities built on its template enable version.
package kd.bos.host.version;

import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;
import kd.bos.bd.ext.IBaseDataSubExtService;

/**
 * Registered for the module's IBaseDataSubExtService lookup. The module keeps it for every entity whose inherit path
 * holds the id of the template numbered {@value #TEMPLATE} (a bos_entitymeta row); such an entity enables version.
 */
@BaseDataCtrlBusinessSPIParam(isTemplate = true, templateNumbers = StandInBaseDataVersionExtService.TEMPLATE)
public class StandInBaseDataVersionExtService implements IBaseDataSubExtService {

    public static final String TEMPLATE = "bos_versionbasedatatpl";

    @Override
    public boolean isEnableVersion(String entityId) {
        return true;
    }
}
