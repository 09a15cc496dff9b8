package kd.bos.bd.ctsy.mq;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * 主数据使用关系/个性化信息MQ消息发布
 */
public class CtsyUseRecordMQPublisher {

    private static final Log LOGGER = LogFactory.getLog(CtsyUseRecordMQPublisher.class);

    private CtsyUseRecordMQPublisher() {
    }

    /**
     * 分配关系/个性化信息计入 MQ 待同步
     *
     * @param entityId 实体标识
     * @param uid      同步记录 uid
     */
    public static void publish(String entityId, String uid) {
        String appId = getAppId(entityId);
        MessagePublisher publisher = null;
        try {
            publisher = MQFactory.get().createPartitionPublisher(
                    "base",
                    "bdctrl_ctsy_use_record_queue",
                    PartitionStrategy.APP_ID);
            publisher.publish(uid, appId);
        } catch (Exception e) {
            LOGGER.error("CtsyAssignRecordMQPublisher publish error:", e);
            throw new KDBizException(
                    ResManager.loadKDString("子租户发送分配操作MQ消息失败。", "CtsyUseRecordMQPublisher_0", "bos-bd-business", new Object[0])
            );
        } finally {
            if (null != publisher) {
                publisher.close();
            }
        }
    }

    private static String getAppId(String entityId) {
        FormConfig config = FormMetadataCache.getFormConfig(entityId);
        String appId = config.getAppId();
        String[] appIds = Instance.getAppIds();
        if (null == appIds || appIds.length == 0) {
            appIds = Instance.getInnerAppIds();
        }
        String defaultAppId = "bos";
        if (null == appIds || appIds.length == 0) {
            return defaultAppId;
        }
        // 过滤 appIds 配置中的空白字符串
        Set<String> collect = Arrays.stream(appIds).collect(Collectors.toSet());
        collect.removeIf(StringUtils::isBlank);
        if (collect.isEmpty()) {
            return defaultAppId;
        }

        return collect.contains(appId) ? appId : collect.iterator().next();
    }
}
