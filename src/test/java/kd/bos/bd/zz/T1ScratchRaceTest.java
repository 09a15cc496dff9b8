package kd.bos.bd.zz;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.entity.EntityMetadataCache;

class T1ScratchRaceTest extends HostTest {
    @Test
    void race() throws Exception {
        String json = Files.readString(Path.of("src/test/resources/j1-j3/tree.json"));
        String entity = json.substring(json.indexOf("{", json.indexOf("[")), json.indexOf("\"tables\""));
        entity = entity.substring(0, entity.lastIndexOf("]"));
        entity = entity.substring(0, entity.lastIndexOf("}") + 1);
        Thread watchdog = new Thread(() -> {
            try { Thread.sleep(4000); } catch (InterruptedException e) { return; }
            StringBuilder sb = new StringBuilder();
            for (ThreadInfo ti : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
                sb.append(ti.toString());
                for (StackTraceElement el : ti.getStackTrace()) sb.append("    at ").append(el).append('\n');
            }
            try { Files.writeString(Path.of("/tmp/t1-race-dump.txt"), sb.toString()); } catch (Exception e) { }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        EntityMetadataCache.register(entity);
        watchdog.interrupt();
    }
}
