/*
 * Consumes base-data control log messages from the queue and saves them through BDCtrlLogService.
 */
package kd.bos.bd.log.mq;

import java.util.List;

import kd.bos.bd.log.pojo.BDCtrlLog;
import kd.bos.bd.log.service.BDCtrlLogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class BDCtrlLogMQConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(BDCtrlLogMQConsumer.class);

    @Override
    public void onMessage(Object body, String mqMsgId, boolean resend, MessageAcker messageAcker) {
        LOGGER.debug("mqMsgId:" + mqMsgId);
        try {
            // Bodies that are not a List are skipped without error; list elements are assumed to
            // be BDCtrlLog.
            if (body instanceof List) {
                List<BDCtrlLog> inputData = (List<BDCtrlLog>) body;
                BDCtrlLogService.saveLog(inputData);
            }
        } catch (Exception e) {
            LOGGER.error("BDCtrlLogMQConsumer onMessage error:", e);
        } finally {
            // Acknowledged in every case, including after a failed save, which is only logged.
            messageAcker.ack(mqMsgId);
        }
    }

}
