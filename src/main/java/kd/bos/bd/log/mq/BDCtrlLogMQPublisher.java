/*
 * Publishes base-data control logs to a partitioned queue, choosing the partition by application
 * id. publish clears the helper's thread-local value, resolves the app id from the entity's form
 * config, sends the whole list as one message and closes the publisher; errors are logged, not
 * thrown.
 */
package kd.bos.bd.log.mq;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.log.pojo.BDCtrlLog;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * 基础数据强控日志的消息生产方
 *
 */
public class BDCtrlLogMQPublisher {

    private static final Log LOGGER = LogFactory.getLog(BDCtrlLogMQPublisher.class);

    /**
     * 生产一个基础资料强控日志的MQ消息
     *
     * @param entityId 实体标识
     * @param bdCtrlLogs 强控日志
     */
    public static void publish(String entityId, List<BDCtrlLog> bdCtrlLogs) {
        BDCtrlLogHelper.THREAD_LOCAL.remove();
        String appId = getAppId(entityId);
        MessagePublisher publisher = null;
        try {
            MQFactory mqFactory = MQFactory.get();
            publisher = mqFactory.createPartitionPublisher(
                    "base",
                    "kd.base.bd.bdctrl.bdctrllog_queue",
                    PartitionStrategy.APP_ID);
            publisher.publish(bdCtrlLogs, appId);
        } catch (Exception e) {
            LOGGER.error("BDCtrlLogMQPublisher publish error:", e);
        } finally {
            // Only closed if creation succeeded; a failure in MQFactory.get or
            // createPartitionPublisher leaves it null.
            if (null != publisher) {
                publisher.close();
            }
        }
    }

    private static String getAppId(String entityId) {
        FormConfig config = FormMetadataCache.getFormConfig(entityId);
        String appId = config.getAppId();
        String[] appIds = Instance.getAppIds();
        if (appIds == null || appIds.length == 0) {
            //未取到部署应用时使用内部应用
            appIds = Instance.getInnerAppIds();
        }
        //包含实体所属应用时使用该应用，否则使用第一个appid，缺省为 bos
        String defaultAppId = "bos";
        if (null != appIds && appIds.length != 0)
        {
            Set<String> collect = Arrays.stream(appIds).collect(Collectors.toSet());
            // Blank ids are dropped; if none remain, "bos" is used.
            collect.removeIf(StringUtils::isBlank);
            if (collect.isEmpty())
            {
                return defaultAppId;
            }
            // Example: ids {fi, hr} with entity app fi give fi; entity app gl gives whichever
            // element the set iterates first, and a set from Collectors.toSet has no defined
            // order.
            return collect.contains(appId) ? appId : collect.iterator().next();
        }
        return defaultAppId;
    }

}
